/*
 * Translates notification policies and their email settings in both directions between the v310
 * REST DTO classes and the alert-management domain classes. The two adaptToDomainObject overloads
 * and the two adaptToDto overloads are selected by the static argument type. Each policy
 * conversion hands its nested email config to the matching overload. Every method returns null for
 * null input and otherwise builds a new target object. Scalar flags and names are copied
 * unconditionally, while blank strings, empty lists and unset times are skipped so the target
 * keeps its own defaults for those fields.
 */
package com.pelvemex.broker.impl.v310.adapter;

import com.pelvemex.alertmgmt.notification.NotificationEmailConfig;
import com.pelvemex.alertmgmt.notification.NotificationPolicy;
import com.pelvemex.api.rest.vcommon.dto.Uuid;

import java.util.UUID;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTime;

/**
 *
 * Class for adapting between java object and api object for NotificationPolicy.
 *
 */
public class NotificationPolicyApiAdapter {

    /**
     * Converts an API dto for NotificationPolicy to a domain object
     *
     * @param policy
     *            The dto object to be converted
     * @return the domain object created from the dto provided
     */
    public static NotificationPolicy adaptToDomainObject(
            com.pelvemex.api.rest.v310.dto.domain.NotificationPolicy policy) {
        NotificationPolicy domainPolicy = null;

        if (policy != null) {
            domainPolicy = new NotificationPolicy();

            if (policy.getUuid() != null) {
                // The DTO Uuid is passed through its string form; UUID.fromString throws
                // IllegalArgumentException if that string is not in standard UUID format.
                domainPolicy.setId(UUID.fromString(policy.getUuid().toString()));
            }

            // These four fields are copied as they are, nulls included, unlike the guarded fields
            // below.
            domainPolicy.setName(policy.getName());
            domainPolicy.setAlertIds(policy.getAlertIds());
            domainPolicy.setNotificationEnabled(policy.getNotificationEnabled());
            domainPolicy.setSnmpTrapEnabled(policy.getSnmpTrapEnabled());

            // A blank or whitespace-only description is not copied, so it never overwrites the
            // domain object's default.
            if (StringUtils.isNotBlank(policy.getDescription())) {
                domainPolicy.setDescription(policy.getDescription());
            }

            if (policy.getCreationTime() != null) {
                // The creation time is stored as epoch milliseconds. This method sets no
                // last-modified time on the domain object.
                domainPolicy.setCreationTimeInMs(policy.getCreationTime().getMillis());
            }

            if (policy.getEmailNotificationConfig() != null) {
                domainPolicy.setEmailNotificationConfig(adaptToDomainObject(policy.getEmailNotificationConfig()));
            }

        }

        return domainPolicy;
    }

    /**
     * Converts a domain object to the a dto
     *
     * @param domainPolicy
     *            domain obj to be converted
     * @return dto object
     */
    public static com.pelvemex.api.rest.v310.dto.domain.NotificationPolicy adaptToDto(NotificationPolicy domainPolicy) {
        com.pelvemex.api.rest.v310.dto.domain.NotificationPolicy policyDto = null;

        if (domainPolicy != null) {
            policyDto = new com.pelvemex.api.rest.v310.dto.domain.NotificationPolicy();

            if (domainPolicy.getId() != null) {
                // The domain UUID is written out through its canonical string form.
                policyDto.setUuid(new Uuid(domainPolicy.getId().toString()));
            }

            policyDto.setName(domainPolicy.getName());
            policyDto.setAlertIds(domainPolicy.getAlertIds());
            policyDto.setNotificationEnabled(domainPolicy.getNotificationEnabled());
            policyDto.setSnmpTrapEnabled(domainPolicy.getSnmpTrapEnabled());

            if (StringUtils.isNotBlank(domainPolicy.getDescription())) {
                policyDto.setDescription(domainPolicy.getDescription());
            }

            // Zero or negative millisecond values count as unset and leave the DTO time null, so
            // epoch zero is never emitted as a date.
            if (domainPolicy.getCreationTimeInMs() > 0) {
                policyDto.setCreationTime(new DateTime(domainPolicy.getCreationTimeInMs()));
            }

            if (domainPolicy.getLastModifiedTimeInMs() > 0) {
                // The last-updated time is emitted only in this direction; the DTO-to-domain
                // conversion does not read it.
                policyDto.setLastUpdatedTime(new DateTime(domainPolicy.getLastModifiedTimeInMs()));
            }

            if (domainPolicy.getEmailNotificationConfig() != null) {
                policyDto.setEmailNotificationConfig(adaptToDto(domainPolicy.getEmailNotificationConfig()));
            }

        }

        return policyDto;
    }

    /**
     * Converts an API dto for NotificationEmailConfig to a domain object
     *
     * @param emailConfig
     *            The dto object to be converted
     * @return the domain object created from the dto provided
     */
    public static NotificationEmailConfig adaptToDomainObject(
            com.pelvemex.api.rest.v310.dto.domain.beans.NotificationEmailConfig emailConfig) {
        NotificationEmailConfig domainEmailConfig = null;

        if (emailConfig != null) {
            domainEmailConfig = new NotificationEmailConfig();

            // The enabled flag is copied even when every other part of the config is empty.
            domainEmailConfig.setEnabled(emailConfig.getEnabled());

            if (StringUtils.isNotBlank(emailConfig.getSubject())) {
                domainEmailConfig.setSubject(emailConfig.getSubject());
            }

            // Null or empty address lists are skipped, which leaves the target list at its
            // default. Non-empty lists are passed straight to the setter.
            if (CollectionUtils.isNotEmpty(emailConfig.getToAddresses())) {
                domainEmailConfig.setToAddresses(emailConfig.getToAddresses());
            }

            if (CollectionUtils.isNotEmpty(emailConfig.getCcAddresses())) {
                domainEmailConfig.setCcAddresses(emailConfig.getCcAddresses());
            }
        }

        return domainEmailConfig;
    }

    /**
     * Converts a domain object to the a dto
     *
     * @param emailConfig
     *            domain obj to be converted
     * @return dto object
     */
    public static com.pelvemex.api.rest.v310.dto.domain.beans.NotificationEmailConfig adaptToDto(
            NotificationEmailConfig emailConfig) {
        com.pelvemex.api.rest.v310.dto.domain.beans.NotificationEmailConfig emailConfigDto = null;

        if (emailConfig != null) {
            emailConfigDto = new com.pelvemex.api.rest.v310.dto.domain.beans.NotificationEmailConfig();

            // Mirrors the DTO-to-domain email conversion field for field, with the same blank and
            // empty checks.
            emailConfigDto.setEnabled(emailConfig.getEnabled());

            if (StringUtils.isNotBlank(emailConfig.getSubject())) {
                emailConfigDto.setSubject(emailConfig.getSubject());
            }

            if (CollectionUtils.isNotEmpty(emailConfig.getToAddresses())) {
                emailConfigDto.setToAddresses(emailConfig.getToAddresses());
            }

            if (CollectionUtils.isNotEmpty(emailConfig.getCcAddresses())) {
                emailConfigDto.setCcAddresses(emailConfig.getCcAddresses());
            }
        }

        return emailConfigDto;
    }

}
