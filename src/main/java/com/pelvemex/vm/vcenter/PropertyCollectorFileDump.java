/*
 * Holds an ObjectSpec array and a PropertySpec array as an Updatable. The setters store the
 * caller's array references and the getters return those same references, with no copying.
 */
package com.pelvemex.vm.vcenter;

import com.pelvemex.persist.Updatable;
import com.vmware.vim25.ObjectSpec;
import com.vmware.vim25.PropertySpec;

class PropertyCollectorFileDump extends Updatable
{
    private static final long serialVersionUID = 3718001886295672170L;

    private ObjectSpec[] oSpecs;
    private PropertySpec[] pSpecs;

    public ObjectSpec[] getoSpecs()
    {
        return oSpecs;
    }
    public void setoSpecs(ObjectSpec[] oSpecs)
    {
        this.oSpecs = oSpecs;
    }
    public PropertySpec[] getpSpecs()
    {
        return pSpecs;
    }
    public void setpSpecs(PropertySpec[] pSpecs)
    {
        this.pSpecs = pSpecs;
    }

}
