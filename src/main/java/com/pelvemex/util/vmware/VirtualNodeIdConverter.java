/*
 * XStream converter that writes a String id as a single element value prefixed with the vCenter
 * uuid and a hyphen. Only marshalling is overridden; reading goes through the inherited
 * ReflectionConverter behaviour.
 */
package com.pelvemex.util.vmware;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.reflection.ReflectionConverter;
import com.thoughtworks.xstream.converters.reflection.ReflectionProvider;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.mapper.Mapper;

import org.apache.commons.lang.StringUtils;

public class VirtualNodeIdConverter extends ReflectionConverter
{
    private String vCenterUuid = "";

    public VirtualNodeIdConverter(String vCenterUuid, Mapper mapper, ReflectionProvider reflectionProvider)
    {
        super(mapper, reflectionProvider);

        // A null or blank uuid keeps the empty default, so an id "vm-42" is written as "-vm-42".
        if (StringUtils.isNotBlank(vCenterUuid))
        {
            this.vCenterUuid = vCenterUuid;
        }
    }

    @Override
    public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context)
    {
        // The converter must be registered only for String values; anything else fails this cast.
        String id = (String) source;

        writer.setValue(vCenterUuid + "-" + id);
    }
}
