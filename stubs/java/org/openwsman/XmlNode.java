package org.openwsman;

public class XmlNode {
}
