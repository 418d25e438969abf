/*
 * Maps one VM snapshot to a row of the vm_persistent table in the performance database, and back.
 * Records are built from a ShimVirtualMachine, singly or in a batch through
 * adaptToVmPersistentRecords. They are written either as a literal VALUES fragment from
 * insertValues or through populatePreparedStatement, both in RAW_COLUMNS order. hasRowQuery and
 * populateHasRowStatement together look up a row by sample time, pelvemex uuid and hypervisor, and
 * setDataPoint rebuilds a record from a row, parsing vm_info with Gson.
 */
package com.pelvemex.db;

import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.pelvemex.vm.HypervisorType;
import com.pelvemex.vm.shim.ShimVirtualMachine;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

/**
 * Persistent record of a VM, stored in the vm_persistent table.
 */
public class VmPersistentRecord implements BatchInsertableDataPoint
{
    /**
     * Filled only by setDataPoint and the copy constructor; it is not in RAW_COLUMNS, so inserts
     * never write it.
     */
    protected long id;
    protected long sample_ts;
    /**
     * Stored in the generation_ts column, not a column named generation.
     */
    protected long generation;

    protected String vmInstanceUuid;
    protected String vmPelvemexUuid;

    protected String hypervisor;
    protected HypervisorType hypervisorType;
    protected ShimVirtualMachine vm;

    /**
     * Constants
     */
    public final static String ID = "id";
    public final static String SAMPLE_TS = "sample_ts";
    public final static String GENERATION = "generation_ts";
    public final static String VM_INSTANCE_UUID = "vm_instance_uuid";
    public final static String VM_PELVEMEX_UUID = "vm_pelvemex_uuid";
    public final static String HYPERVISOR = "hypervisor";
    public final static String HYPERVISOR_TYPE = "hypervisor_type";
    public final static String VM_INFO = "vm_info";

    /**
     * Constructors
     */
    public VmPersistentRecord()
    {
    }

    /**
     * vm must be non-null, since its type and uuids are read here; generation starts equal to
     * sampleTs.
     */
    public VmPersistentRecord(long sampleTs, String hypervisorName, ShimVirtualMachine vm)
    {
        this.sample_ts = sampleTs;
        this.generation = sampleTs;
        this.hypervisor = hypervisorName;
        this.hypervisorType = vm.getHypervisorType();
        this.vmInstanceUuid = vm.uuid();
        this.vmPelvemexUuid = vm.getPelvemexUuid();
        this.vm = vm;
    }

    /**
     * Shallow copy: both records share the same ShimVirtualMachine instance. The assert only runs
     * with assertions enabled; otherwise a null argument fails with a NullPointerException at
     * data.id.
     */
    public VmPersistentRecord(VmPersistentRecord data)
    {
        assert data != null : "record is null";
        this.id = data.id;
        this.sample_ts = data.sample_ts;
        this.generation = data.generation;
        this.vmInstanceUuid = data.vmInstanceUuid;
        this.vmPelvemexUuid = data.vmPelvemexUuid;
        this.hypervisor = data.hypervisor;
        this.hypervisorType = data.hypervisorType;
        this.vm = data.vm;
    }

    /**
     * Order here must match the value order in insertValues and populatePreparedStatement.
     */
    public static final String[] RAW_COLUMNS = new String[] { SAMPLE_TS, GENERATION, VM_INSTANCE_UUID, VM_PELVEMEX_UUID, HYPERVISOR, HYPERVISOR_TYPE, VM_INFO };

    @Override
    public String[] columns()
    {
        return RAW_COLUMNS;
    }

    @Override
    public String hasRowQuery()
    {
        StringBuilder statement = new StringBuilder();
        DatabaseTransaction.appendSelect(statement, "*", "vm_persistent");
        // The three placeholders are bound in this order by populateHasRowStatement.
        statement.append(" WHERE sample_ts = ? AND vm_pelvemex_uuid = ? AND hypervisor = ?");
        return statement.toString();
    }

    /**
     * Replaced on every insertValues call, so the returned builder is the one this field holds
     * afterwards.
     */
    protected StringBuilder builder = null;

    @Override
    public StringBuilder insertValues()
    {
        // String.valueOf turns a null field into the text null, so a null uuid or hypervisor is
        // written as the string 'null', not SQL NULL. An embedded quote is doubled, e.g. O'Brien
        // becomes 'O''Brien'. hypervisorType and vm must be non-null.
        builder = new StringBuilder();

        // String values are quoted as SQL literals, so embedded single quotes are doubled
        builder.append(sample_ts + ",")
                .append(generation + ",")
                .append("'" + String.valueOf(vmInstanceUuid).replace("'", "''") + "',")
                .append("'" + String.valueOf(vmPelvemexUuid).replace("'", "''") + "',")
                .append("'" + String.valueOf(hypervisor).replace("'", "''") + "',")
                .append(hypervisorType.getValue() + ",")
                .append(dollarQuote(vm.toString()));

        return builder;
    }

    /**
     * Wraps the text in a dollar-quoted literal whose tag does not occur in the text.
     */
    private static String dollarQuote(String text)
    {
        // Starts with $$ and moves on to $q0$, $q1$ and so on until a tag passes the test below.
        // For a$$b, $$ is found at index 1, so $q0$ is used, giving $q0$a$$b$q0$.
        String tag = "$$";
        int n = 0;
        // Appending the tag before searching also rejects a tag that the end of text would join
        // with. For x$, the text x$$$ contains $$ at index 1, not 2, so $$ is rejected.
        while ((text + tag).indexOf(tag) != text.length())
        {
            tag = "$q" + n++ + "$";
        }
        return tag + text + tag;
    }

    @Override
    public void populateHasRowStatement(PreparedStatement ps) throws SQLException
    {
        // JDBC parameters are 1-based, so pos is incremented before each set.
        int pos = 0;

        pos++;
        ps.setLong(pos, sample_ts);

        pos++;
        ps.setString(pos, vmPelvemexUuid);

        pos++;
        ps.setString(pos, hypervisor);
    }

    @Override
    public void populatePreparedStatement(PreparedStatement ps, Connection con) throws SQLException
    {
        // Binds seven values in RAW_COLUMNS order. hypervisorType is stored as its int value,
        // which setDataPoint maps back with findByValue.
        int pos = 0;

        pos++;
        ps.setLong(pos, sample_ts);

        pos++;
        ps.setLong(pos, generation);

        pos++;
        ps.setString(pos, vmInstanceUuid);

        pos++;
        ps.setString(pos, vmPelvemexUuid);

        pos++;
        ps.setString(pos, hypervisor);

        pos++;
        ps.setInt(pos, hypervisorType.getValue());

        pos++;
        // vm_info holds vm.toString(), and setDataPoint reads that column back with Gson.
        ps.setString(pos, vm.toString());
    }

    @Override
    public void setDataPoint(ResultSet rs) throws SQLException
    {
        // Columns are read by name, so a change to a column constant must also be made to these
        // literals.
        this.id = rs.getLong("id");
        this.sample_ts = rs.getLong("sample_ts");
        this.generation = rs.getLong("generation_ts");
        this.vmInstanceUuid = rs.getString("vm_instance_uuid");
        this.vmPelvemexUuid = rs.getString("vm_pelvemex_uuid");
        this.hypervisor = rs.getString(HYPERVISOR);
        this.hypervisorType = HypervisorType.findByValue(rs.getInt("hypervisor_type"));
        this.vm = new Gson().fromJson(rs.getString("vm_info"), ShimVirtualMachine.class);
    }

    @Override
    public DatabaseOperation.DatabaseId whichDatabase()
    {
        // Every record of this type goes to the performance database.
        return DatabaseOperation.DatabaseId.PerformanceDatabase;
    }

    /**
     * @return the id
     */
    public long getId()
    {
        return id;
    }

    /**
     * @return the sample ts
     */
    public long getSample_ts()
    {
        return sample_ts;
    }

    /**
     * @param sample_ts the sample_ts to set
     */
    public void setSample_ts(long sample_ts)
    {
        this.sample_ts = sample_ts;
    }

    /**
     * @return the generation
     */
    public long getGeneration()
    {
        return generation;
    }

    /**
     * @param generation the generation to set
     */
    public void setGeneration(long generation)
    {
        this.generation = generation;
    }

    /**
     * @return the vm instance uuid
     */
    public String getVmInstanceUuid()
    {
        return vmInstanceUuid;
    }

    /**
     * @param vm_instance_uuid the vm instance uuid to set
     */
    public void setVmInstanceUuid(String vm_instance_uuid)
    {
        this.vmInstanceUuid = vm_instance_uuid;
    }

    /**
     * @return the vm pelvemex uuid
     */
    public String getVmPelvemexUuid()
    {
        return vmPelvemexUuid;
    }

    /**
     * @param vm_pelvemex_uuid the vm pelvemex uuid to set
     */
    public void setVmPelvemexUuid(String vm_pelvemex_uuid)
    {
        this.vmPelvemexUuid = vm_pelvemex_uuid;
    }

    public String getHypervisor()
    {
        return hypervisor;
    }

    public void setHypervisor(String hypervisor)
    {
        this.hypervisor = hypervisor;
    }

    public HypervisorType getHypervisorType()
    {
        return hypervisorType;
    }

    public void setHypervisorType(HypervisorType hypervisorType)
    {
        this.hypervisorType = hypervisorType;
    }

    public ShimVirtualMachine getVm()
    {
        return vm;
    }

    public void setVm(ShimVirtualMachine vm)
    {
        this.vm = vm;
    }

    /**
     * Replaces vm with a new VMWARE machine whose config-change and update times both equal
     * sampleTs. The record fields are set to match the machine, and id is left as it was.
     */
    public void fillInFakeData(long sampleTs, String vmInstanceUuid, String vmPelvemexUuid, String hypervisor)
    {
        vm = new ShimVirtualMachine();
        vm.setHypervisorType(HypervisorType.VMWARE);
        vm.setLastConfigChangedTimeInMs(sampleTs);
        vm.setLastUpated(sampleTs);
        vm.setPelvemexUuid(vmPelvemexUuid);
        vm.setUuid(vmInstanceUuid);
        vm.setManagerName(hypervisor);

        generation = sampleTs;
        this.sample_ts = sampleTs;
        this.vmInstanceUuid = vmInstanceUuid;
        this.vmPelvemexUuid = vmPelvemexUuid;
        this.hypervisor = hypervisor;
        this.hypervisorType = HypervisorType.VMWARE;
    }

    /**
     * Uses the same fields as equals and leaves out id. Each long is folded by XORing its high and
     * low 32 bits.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + (int) (generation ^ (generation >>> 32));
        result = prime * result + ((hypervisor == null) ? 0 : hypervisor.hashCode());
        result = prime * result + ((hypervisorType == null) ? 0 : hypervisorType.hashCode());
        result = prime * result + (int) (sample_ts ^ (sample_ts >>> 32));
        result = prime * result + ((vm == null) ? 0 : vm.hashCode());
        result = prime * result + ((vmInstanceUuid == null) ? 0 : vmInstanceUuid.hashCode());
        result = prime * result + ((vmPelvemexUuid == null) ? 0 : vmPelvemexUuid.hashCode());
        return result;
    }

    /**
     * id is not compared, so a record read back with setDataPoint can equal one built before
     * insert if all other fields match. The instanceof check lets subclass instances compare
     * equal.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        if (!(obj instanceof VmPersistentRecord))
        {
            return false;
        }
        VmPersistentRecord other = (VmPersistentRecord) obj;
        if (generation != other.generation)
        {
            return false;
        }
        if (hypervisor == null)
        {
            if (other.hypervisor != null)
            {
                return false;
            }
        } else if (!hypervisor.equals(other.hypervisor))
        {
            return false;
        }
        if (hypervisorType == null)
        {
            if (other.hypervisorType != null)
            {
                return false;
            }
        } else if (!hypervisorType.equals(other.hypervisorType))
        {
            return false;
        }
        if (sample_ts != other.sample_ts)
        {
            return false;
        }
        if (vm == null)
        {
            if (other.vm != null)
            {
                return false;
            }
        } else if (!vm.equals(other.vm))
        {
            return false;
        }
        if (vmInstanceUuid == null)
        {
            if (other.vmInstanceUuid != null)
            {
                return false;
            }
        } else if (!vmInstanceUuid.equals(other.vmInstanceUuid))
        {
            return false;
        }
        if (vmPelvemexUuid == null)
        {
            if (other.vmPelvemexUuid != null)
            {
                return false;
            }
        } else if (!vmPelvemexUuid.equals(other.vmPelvemexUuid))
        {
            return false;
        }
        return true;
    }

    /**
     * generation is passed as the sample time, so each record gets it as both sample_ts and
     * generation. A null or empty collection yields an empty list, and each VM, duplicates
     * included, gives one record.
     */
    public static List<BatchInsertableDataPoint> adaptToVmPersistentRecords(long generation, String hypervisorName,
            Collection<ShimVirtualMachine> vms)
    {
        List<BatchInsertableDataPoint> vmRecords = Lists.newArrayList();
        if (CollectionUtils.isNotEmpty(vms))
        {
            for (ShimVirtualMachine vm : vms)
            {
                vmRecords.add(new VmPersistentRecord(generation, hypervisorName, vm));
            }
        }
        return vmRecords;
    }
}
