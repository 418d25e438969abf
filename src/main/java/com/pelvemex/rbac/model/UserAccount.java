/*
 * Holds one local user account: identity, role names, disable and delete flags, password values
 * and failed-login counters, all reached through getters and setters. Re-enabling a disabled
 * account through setIsDisabled clears the failed-attempt counters. Equality and hash code
 * consider only the uuid, name, role names and the two flags. Static helpers build an account uuid
 * from the system serial number, which is fetched once from Platform and cached in a static field
 * shared by all instances, followed by the user-account entity code and the formatted persisted
 * id.
 */
package com.pelvemex.rbac.model;

import com.pelvemex.api.rest.util.Util;
import com.pelvemex.api.rest.v110.dto.ManagedEntity;
import com.pelvemex.api.rest.v110.dto.Uuid;
import com.pelvemex.platform.ExecFailedException;
import com.pelvemex.platform.Platform;
import com.pelvemex.util.PelvemexException;
import com.pelvemex.vm.vcenter.VmPelvemexUuid;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class UserAccount {

    private String uuid;
    private String name;
    /**
     * Never null after construction: setRoleNames creates the list on its first call and
     * afterwards only clears and refills it.
     */
    private List<String> roleNames;
    private boolean isDeletable;
    private boolean isDisabled;
    private String password;
    private String jcePassword;
    /**
     * Failed-login counters; setIsDisabled resets both when an account goes from disabled to
     * enabled, setting the count to 0 and the time to null.
     */
    private int numberOfFailedPasswordAttempts;
    private Long timeSinceFirstFailedPasswordAttempt;
    /**
     * Serial number shared by every account; null means it has not been fetched yet, so the next
     * generateUuid asks Platform for it.
     */
    static String localFilesystemId;

    /**
     * Goes through the setters so that setRoleNames copies the list and setIsDisabled runs its
     * transition check; because isDisabled starts out false, no counter reset happens here.
     */
    public UserAccount(String uuid, String name, List<String> roleNames, boolean isDeletable, boolean isDisabled) {
        setUuid(uuid);
        setName(name);
        setRoleNames(roleNames);
        setIsDeletable(isDeletable);
        setIsDisabled(isDisabled);
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the internal list itself, so changes the caller makes to it change this account's
     * roles.
     */
    public List<String> getRoleNames() {
        return roleNames;
    }

    public void setRoleNames(List<String> roleNames) {
        if (this.roleNames == null) {
            this.roleNames = new ArrayList<>();
        }
        // The elements are copied into the account's own list, so the caller's list can change
        // later without affecting this account; a null argument leaves an empty list.
        this.roleNames.clear();
        if (roleNames != null) {
            this.roleNames.addAll(roleNames);
        }
    }

    public boolean getIsDeletable() {
        return isDeletable;
    }

    public void setIsDeletable(boolean isDeletable) {
        this.isDeletable = isDeletable;
    }

    public boolean getIsDisabled() {
        return isDisabled;
    }

    public void setIsDisabled(boolean isDisabled) {
        // Only the disabled-to-enabled transition clears the counters: an account with 5 failed
        // attempts keeps 5 while it is being disabled and drops to 0 when enabled again.
        if (this.isDisabled && !isDisabled) {
            // Unblocking. Clear stats
            setNumberOfFailedPasswordAttempts(0);
            setTimeSinceFirstFailedPasswordAttempt(null);
        }
        this.isDisabled = isDisabled;
    }

    @Override
    public boolean equals(Object role) {
        if (role == null) {
            return false;
        }
        if (role == this) {
            return true;
        }
        if (!(role instanceof UserAccount)) {
            return false;
        }

        UserAccount rhs = (UserAccount) role;
        // Password, JCE password and failure counters are left out, so accounts that differ only
        // in those compare equal; role names are compared as ordered lists.
        return new EqualsBuilder()
                .append(getUuid(), rhs.getUuid())
                .append(getIsDeletable(), rhs.getIsDeletable())
                .append(getIsDisabled(), rhs.getIsDisabled())
                .append(getName(), rhs.getName())
                .append(getRoleNames(), rhs.getRoleNames())
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder()
                .append(getUuid())
                .append(getIsDeletable())
                .append(getIsDisabled())
                .append(getName())
                .append(getRoleNames())
                .toHashCode();
    }

    @Override
    public String toString() {
        return Util.toString(this);
    }

    public static String generateUuid(long persistedId) throws PelvemexException {
        // Throws if the serial number cannot be read; otherwise the result is the upper-cased
        // serial, the entity code and the persisted id formatted to width 16, in that order.
        return buildUuid(getFilesystemId(), Uuid.long2HexadecimalLeftPadded(persistedId, 16));
    }

    private static String buildUuid(String fileSystemId, String usernameRef) {
        StringBuilder sb = new StringBuilder();

        // Upper-casing means the same serial given in any letter case produces the same uuid.
        sb.append(fileSystemId.toUpperCase());
        sb.append(VmPelvemexUuid.getEntityCodeInUuid(ManagedEntity.EntityTypeCode.USER_ACCOUNT));
        sb.append(usernameRef);

        return sb.toString();
    }

    private static String getFilesystemId() throws PelvemexException {
        // Lazy fetch: only the first call, or the first call after setFilesystemId(null), reaches
        // Platform.
        if (localFilesystemId == null) {
            try {
                // Any exception from the platform call is wrapped in an ExecFailedException
                // carrying its text; the cache stays null, so a later call tries again.
                localFilesystemId = Platform.get().getSystemSerialNumber();
            } catch (Exception ex) {
                // Handle exception generically.
                throw new ExecFailedException("Failed to get filesystem UUID: " + ex.toString());
            }
        }
        return localFilesystemId;
    }

    public static void setFilesystemId(String filesystemId) {
        // Replaces the cached serial for all later generateUuid calls; passing null makes the next
        // call fetch from Platform again.
        localFilesystemId = filesystemId;
    }

    /**
     * Gets the password.
     *
     * @return the {@link #password}
     */
    public String getPassword() {
        return password;
    }

    /**
     * Sets the password.
     *
     * @param password the new {@link #password} value
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Gets the password in JCE format.
     *
     * @return the {@link #jcePassword}
     */
    public String getJcePassword() {
        return jcePassword;
    }

    /**
     * Sets the password in JCE format.
     *
     * @param jcePassword the new {@link #jcePassword} value
     */
    public void setJcePassword(String jcePassword) {
        this.jcePassword = jcePassword;
    }

    /**
     * Gets the number of failed password attempts.
     *
     * @return the {@link #numberOfFailedPasswordAttempts}
     */
    public int getNumberOfFailedPasswordAttempts() {
        return numberOfFailedPasswordAttempts;
    }

    /**
     * Sets the number of failed password attempts.
     *
     * @param numberOfFailedPasswordAttempts the new {@link #numberOfFailedPasswordAttempts} value
     */
    public void setNumberOfFailedPasswordAttempts(int numberOfFailedPasswordAttempts) {
        this.numberOfFailedPasswordAttempts = numberOfFailedPasswordAttempts;
    }

    /**
     * Gets the time since first failed password attempt.
     *
     * @return the {@link #timeSinceFirstFailedPasswordAttempt}
     */
    public Long getTimeSinceFirstFailedPasswordAttempt() {
        return timeSinceFirstFailedPasswordAttempt;
    }

    /**
     * Sets the time since first failed password attempt.
     *
     * @param timeSinceFirstFailedPasswordAttempt the new {@link #timeSinceFirstFailedPasswordAttempt} value
     */
    public void setTimeSinceFirstFailedPasswordAttempt(Long timeSinceFirstFailedPasswordAttempt) {
        this.timeSinceFirstFailedPasswordAttempt = timeSinceFirstFailedPasswordAttempt;
    }

}
