/*
 * Builds per-operation lookup tables that turn an enum constant's ordinal into a small positive
 * case number, so code that branches on an SnmpAgent argument or result field can switch on stable
 * integers instead of on the ordinals. Each table is an int array sized to its enum's constant
 * count and indexed by ordinal(). Every named constant gets 1 or 2, and every other slot keeps
 * Java's default 0. All tables are filled once in the class's static initializer. After that they
 * are only read.
 */
package com.pelvemex.ipc.generated;

/**
 * Lookup tables that map the ordinals of the SnmpAgent argument and result field enums
 * to switch case numbers; enum constants that no longer exist are skipped.
 */
class SnmpAgentSwitchMaps {
    /**
     * Each field except getJvmTimeZoneIdResultFields is a blank final, so Java requires the static
     * block to assign it exactly once. Removing or repeating one of the assignments below stops
     * the class from compiling.
     */
    static final int[] becomePrimaryArgsFields;
    static final int[] becomePrimaryResultFields;
    static final int[] reloadConfigurationArgsFields;
    static final int[] reloadConfigurationResultFields;
    static final int[] updateNotificationsArgsFields;
    static final int[] updateNotificationsResultFields;
    static final int[] notificationsArgsFields;
    static final int[] notificationsResultFields;
    static final int[] snmpNotificationsArgsFields;
    static final int[] snmpNotificationsResultFields;
    static final int[] supportNotificationsArgsFields;
    static final int[] supportNotificationsResultFields;
    static final int[] getUserMessagesArgsFields;
    static final int[] getUserMessagesResultFields;
    static final int[] getSupportMessagesArgsFields;
    static final int[] getSupportMessagesResultFields;
    static final int[] getAlertsArgsFields;
    static final int[] getAlertsResultFields;
    static final int[] getNotificationPoliciesArgsFields;
    static final int[] getNotificationPoliciesResultFields;
    static final int[] writeStatsArgsFields;
    static final int[] writeStatsResultFields;
    static final int[] stopSnmpAgentArgsFields;
    static final int[] stopSnmpAgentResultFields;
    static final int[] sendTestSyslogMessageArgsFields;
    static final int[] sendTestSyslogMessageResultFields;
    static final int[] sendTestTrapArgsFields;
    static final int[] sendTestTrapResultFields;
    static final int[] getJvmTimeZoneIdArgsFields;
    /**
     * Static initializers run in textual order, so this array is allocated before the static block
     * writes to it. Every other table is allocated inside the block instead.
     */
    static final int[] getJvmTimeZoneIdResultFields = new int[SnmpAgent.getJvmTimeZoneId_result._Fields.values().length];

    static {
        // Each write sits in its own try so that a NoSuchFieldError, raised when the named
        // constant cannot be linked in the loaded enum, skips only that entry. Without the try,
        // the error would escape class initialization and make this class unusable, and with it
        // every table.
        try {
            // SUCCESS maps to 1 and E to 2. For example, in a two-constant enum with SUCCESS at
            // ordinal 0 and E at ordinal 1, the array ends as {1, 2}.
            getJvmTimeZoneIdResultFields[SnmpAgent.getJvmTimeZoneId_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            getJvmTimeZoneIdResultFields[SnmpAgent.getJvmTimeZoneId_result._Fields.E.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        // No constant is mapped here, so every entry stays 0 and any lookup lands on the no-match
        // case. If the enum has no constants, the array has length zero.
        getJvmTimeZoneIdArgsFields = new int[SnmpAgent.getJvmTimeZoneId_args._Fields.values().length];
        // Each table is allocated just before its own entries are written, because indexing an
        // unassigned field would fail. Tables are filled in the reverse of their declaration
        // order, which has no effect on the result.
        sendTestTrapResultFields = new int[SnmpAgent.sendTestTrap_result._Fields.values().length];
        try {
            // Case numbers are local to each table, so the same number does not mean the same
            // constant everywhere. With no SUCCESS constant to map, E gets 1 here, while in
            // getJvmTimeZoneIdResultFields 1 means SUCCESS and E is 2.
            sendTestTrapResultFields[SnmpAgent.sendTestTrap_result._Fields.E.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        sendTestTrapArgsFields = new int[SnmpAgent.sendTestTrap_args._Fields.values().length];
        try {
            // TARGET_INFO is the only argument constant mapped for this operation, so it alone
            // gets 1 and any other ordinal reads 0.
            sendTestTrapArgsFields[SnmpAgent.sendTestTrap_args._Fields.TARGET_INFO.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        sendTestSyslogMessageResultFields = new int[SnmpAgent.sendTestSyslogMessage_result._Fields.values().length];
        try {
            sendTestSyslogMessageResultFields[SnmpAgent.sendTestSyslogMessage_result._Fields.E.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        sendTestSyslogMessageArgsFields = new int[SnmpAgent.sendTestSyslogMessage_args._Fields.values().length];
        try {
            // REMOTE_SERVER gets 1. Any other ordinal in this table stays 0.
            sendTestSyslogMessageArgsFields[SnmpAgent.sendTestSyslogMessage_args._Fields.REMOTE_SERVER.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        stopSnmpAgentResultFields = new int[SnmpAgent.stopSnmpAgent_result._Fields.values().length];
        try {
            stopSnmpAgentResultFields[SnmpAgent.stopSnmpAgent_result._Fields.E.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        // stopSnmpAgent_args maps no constants, so the whole table stays 0.
        stopSnmpAgentArgsFields = new int[SnmpAgent.stopSnmpAgent_args._Fields.values().length];
        writeStatsResultFields = new int[SnmpAgent.writeStats_result._Fields.values().length];
        try {
            writeStatsResultFields[SnmpAgent.writeStats_result._Fields.E.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        // writeStats_args, like the other tables allocated without any writes, holds only zeros.
        writeStatsArgsFields = new int[SnmpAgent.writeStats_args._Fields.values().length];
        getNotificationPoliciesResultFields = new int[SnmpAgent.getNotificationPolicies_result._Fields.values().length];
        try {
            // Every result table that names SUCCESS gives it 1 and gives E 2. Result tables that
            // name only E give E 1.
            getNotificationPoliciesResultFields[SnmpAgent.getNotificationPolicies_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            getNotificationPoliciesResultFields[SnmpAgent.getNotificationPolicies_result._Fields.E.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        getNotificationPoliciesArgsFields = new int[SnmpAgent.getNotificationPolicies_args._Fields.values().length];
        try {
            // FROM_TIME gets 1 and DATABASE_GENERATION_NUMBER gets 2. getAlertsArgsFields below
            // uses the same pair of numbers.
            getNotificationPoliciesArgsFields[SnmpAgent.getNotificationPolicies_args._Fields.FROM_TIME.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            getNotificationPoliciesArgsFields[SnmpAgent.getNotificationPolicies_args._Fields.DATABASE_GENERATION_NUMBER.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        getAlertsResultFields = new int[SnmpAgent.getAlerts_result._Fields.values().length];
        try {
            getAlertsResultFields[SnmpAgent.getAlerts_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            getAlertsResultFields[SnmpAgent.getAlerts_result._Fields.E.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        getAlertsArgsFields = new int[SnmpAgent.getAlerts_args._Fields.values().length];
        try {
            getAlertsArgsFields[SnmpAgent.getAlerts_args._Fields.FROM_TIME.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            // If the DATABASE_GENERATION_NUMBER constant cannot be linked, only this write is
            // skipped. FROM_TIME keeps 1 and the slot that would have held 2 stays 0.
            getAlertsArgsFields[SnmpAgent.getAlerts_args._Fields.DATABASE_GENERATION_NUMBER.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        getSupportMessagesResultFields = new int[SnmpAgent.getSupportMessages_result._Fields.values().length];
        try {
            getSupportMessagesResultFields[SnmpAgent.getSupportMessages_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            getSupportMessagesResultFields[SnmpAgent.getSupportMessages_result._Fields.E.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        getSupportMessagesArgsFields = new int[SnmpAgent.getSupportMessages_args._Fields.values().length];
        try {
            // The message and notification argument tables map MIN_SEQUENCE_NUMBER to 1 and
            // DATABASE_GENERATION_NUMBER to 2. That covers getSupportMessages, getUserMessages,
            // supportNotifications, snmpNotifications and notifications.
            getSupportMessagesArgsFields[SnmpAgent.getSupportMessages_args._Fields.MIN_SEQUENCE_NUMBER.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            getSupportMessagesArgsFields[SnmpAgent.getSupportMessages_args._Fields.DATABASE_GENERATION_NUMBER.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        getUserMessagesResultFields = new int[SnmpAgent.getUserMessages_result._Fields.values().length];
        try {
            getUserMessagesResultFields[SnmpAgent.getUserMessages_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            getUserMessagesResultFields[SnmpAgent.getUserMessages_result._Fields.E.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        getUserMessagesArgsFields = new int[SnmpAgent.getUserMessages_args._Fields.values().length];
        try {
            getUserMessagesArgsFields[SnmpAgent.getUserMessages_args._Fields.MIN_SEQUENCE_NUMBER.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            getUserMessagesArgsFields[SnmpAgent.getUserMessages_args._Fields.DATABASE_GENERATION_NUMBER.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        // supportNotifications follows the same result pattern, SUCCESS to 1 and E to 2.
        supportNotificationsResultFields = new int[SnmpAgent.supportNotifications_result._Fields.values().length];
        try {
            supportNotificationsResultFields[SnmpAgent.supportNotifications_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            supportNotificationsResultFields[SnmpAgent.supportNotifications_result._Fields.E.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        supportNotificationsArgsFields = new int[SnmpAgent.supportNotifications_args._Fields.values().length];
        try {
            supportNotificationsArgsFields[SnmpAgent.supportNotifications_args._Fields.MIN_SEQUENCE_NUMBER.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            supportNotificationsArgsFields[SnmpAgent.supportNotifications_args._Fields.DATABASE_GENERATION_NUMBER.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        snmpNotificationsResultFields = new int[SnmpAgent.snmpNotifications_result._Fields.values().length];
        try {
            snmpNotificationsResultFields[SnmpAgent.snmpNotifications_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            snmpNotificationsResultFields[SnmpAgent.snmpNotifications_result._Fields.E.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        snmpNotificationsArgsFields = new int[SnmpAgent.snmpNotifications_args._Fields.values().length];
        try {
            // In a four-constant enum with MIN_SEQUENCE_NUMBER at ordinal 2 and
            // DATABASE_GENERATION_NUMBER at ordinal 3, this table ends as {0, 0, 1, 2}.
            snmpNotificationsArgsFields[SnmpAgent.snmpNotifications_args._Fields.MIN_SEQUENCE_NUMBER.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            snmpNotificationsArgsFields[SnmpAgent.snmpNotifications_args._Fields.DATABASE_GENERATION_NUMBER.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        notificationsResultFields = new int[SnmpAgent.notifications_result._Fields.values().length];
        try {
            notificationsResultFields[SnmpAgent.notifications_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            notificationsResultFields[SnmpAgent.notifications_result._Fields.E.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        notificationsArgsFields = new int[SnmpAgent.notifications_args._Fields.values().length];
        try {
            notificationsArgsFields[SnmpAgent.notifications_args._Fields.MIN_SEQUENCE_NUMBER.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            notificationsArgsFields[SnmpAgent.notifications_args._Fields.DATABASE_GENERATION_NUMBER.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        // For updateNotifications, the result maps only E, to 1.
        updateNotificationsResultFields = new int[SnmpAgent.updateNotifications_result._Fields.values().length];
        try {
            updateNotificationsResultFields[SnmpAgent.updateNotifications_result._Fields.E.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        updateNotificationsArgsFields = new int[SnmpAgent.updateNotifications_args._Fields.values().length];
        try {
            // The JSON argument constant gets 1, and every other slot stays 0.
            updateNotificationsArgsFields[SnmpAgent.updateNotifications_args._Fields.JSON.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        reloadConfigurationResultFields = new int[SnmpAgent.reloadConfiguration_result._Fields.values().length];
        try {
            reloadConfigurationResultFields[SnmpAgent.reloadConfiguration_result._Fields.E.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        reloadConfigurationArgsFields = new int[SnmpAgent.reloadConfiguration_args._Fields.values().length];
        try {
            // TYPE gets 1 in the reloadConfiguration argument table.
            reloadConfigurationArgsFields[SnmpAgent.reloadConfiguration_args._Fields.TYPE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        becomePrimaryResultFields = new int[SnmpAgent.becomePrimary_result._Fields.values().length];
        try {
            // For becomePrimary, E takes 1 because no SUCCESS entry is written.
            becomePrimaryResultFields[SnmpAgent.becomePrimary_result._Fields.E.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        // The last allocation leaves becomePrimaryArgsFields all zeros. After this, every blank
        // final has been assigned once and the block ends.
        becomePrimaryArgsFields = new int[SnmpAgent.becomePrimary_args._Fields.values().length];
    }
}
