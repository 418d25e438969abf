/*
 * JAXB binding for the getFailoverProgressResponse root element, which carries one
 * OperationInfoListSo child under field access.
 */
package com.pelvemex.jaxws;

import com.pelvemex.platform.dataTransfer.OperationInfoListSo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "getFailoverProgressResponse", namespace = "http://namespaces.pelvemex.com/ws")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getFailoverProgressResponse", namespace = "http://namespaces.pelvemex.com/ws")
public class GetFailoverProgressResponse {

    /**
     * The field is named _return because return is a Java keyword, and the XML element stays
     * return with no namespace. A null value omits the element.
     */
    @XmlElement(name = "return", namespace = "")
    private OperationInfoListSo _return;

    public OperationInfoListSo getReturn() {
        return this._return;
    }

    public void setReturn(OperationInfoListSo _return) {
        this._return = _return;
    }

}
