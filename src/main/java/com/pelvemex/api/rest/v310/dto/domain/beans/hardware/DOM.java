/*
 * Appliance component whose constructor presets the type to DOM for every instance.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.hardware;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class DOM extends ApplianceComponent {
    public DOM() {
        setType(ApplianceComponentType.DOM);
    }
}
