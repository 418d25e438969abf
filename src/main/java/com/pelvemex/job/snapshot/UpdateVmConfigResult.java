/*
 * Holds the byte list and result code of a VM config update; it can be serialized and cloned, and
 * a clone gets its own copy of the byte list.
 */
package com.pelvemex.job.snapshot;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Result of a VM config update: the data bytes and a result code.
 */
@XStreamAlias("UpdateVmConfigResult")
public class UpdateVmConfigResult implements Cloneable, Serializable
{
    private List<Byte> data = new ArrayList<Byte>();

    private UpdateVmConfigResultEnum code;

    public UpdateVmConfigResult(List<Byte> data, UpdateVmConfigResultEnum code)
    {
        this.data = data;
        this.code = code;
    }

    public List<Byte> getData()
    {
        return data;
    }

    public void setData(List<Byte> data)
    {
        this.data = data;
    }

    public UpdateVmConfigResultEnum getCode()
    {
        return code;
    }

    public void setCode(UpdateVmConfigResultEnum code)
    {
        this.code = code;
    }

    /**
     * Object.clone copies the fields, so the clone would share the same list; replacing it with a
     * new ArrayList of the same Byte elements lets each side change its list on its own. Because
     * the class implements Cloneable the catch is not reached, and a null data list makes addAll
     * throw NullPointerException.
     */
    @SuppressWarnings("unchecked")
    @Override
    public Object clone()
    {
        try
        {
            Object res = super.clone(); // shallow copy
            List<Byte> dest = new ArrayList<Byte>();
            dest.addAll(data); // copy of the data list
            ((UpdateVmConfigResult) res).setData(dest);
            return res;

        }
        catch (CloneNotSupportedException e)
        {
            return null;
        }
    }
}
