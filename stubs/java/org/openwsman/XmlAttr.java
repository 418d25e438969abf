package org.openwsman;

public class XmlAttr {
}
