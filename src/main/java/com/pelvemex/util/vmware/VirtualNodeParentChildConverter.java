/*
 * XStream converter that writes a VmwareNode reference as two child elements, an id prefixed with
 * the vCenter uuid and a hyphen, and the node type. No other node fields are written.
 */
package com.pelvemex.util.vmware;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.reflection.ReflectionConverter;
import com.thoughtworks.xstream.converters.reflection.ReflectionProvider;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.mapper.Mapper;
import com.pelvemex.virtualization.impl.vmware.node.VmwareNode;

import org.apache.commons.lang.StringUtils;

public class VirtualNodeParentChildConverter extends ReflectionConverter
{
    private String vCenterUuid = "";

    public VirtualNodeParentChildConverter(String vCenterUuid, Mapper mapper, ReflectionProvider reflectionProvider)
    {
        super(mapper, reflectionProvider);

        // A null or blank uuid keeps the empty default, so ids come out with a bare leading
        // hyphen.
        if (StringUtils.isNotBlank(vCenterUuid))
        {
            this.vCenterUuid = vCenterUuid;
        }
    }

    @Override
    public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context)
    {
        VmwareNode node = (VmwareNode) source;

        // With uuid "abc" and node id "host-7" this writes <id>abc-host-7</id>; each startNode
        // needs its matching endNode before the next sibling starts.
        writer.startNode("id");
        writer.setValue(vCenterUuid + "-" + node.getId());
        writer.endNode();
        writer.startNode("type");
        // Uses the type's toString, which for an enum is its constant name unless overridden.
        writer.setValue(node.getType().toString());
        writer.endNode();
    }
}
