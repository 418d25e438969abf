package com.pelvemex.api.rest.v310.dto;

import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A file of a general virtual machine configuration.
 */
@XmlRootElement
public class GeneralVirtualFileConfig extends PelvemexObject {
}
