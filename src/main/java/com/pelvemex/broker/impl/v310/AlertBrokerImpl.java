/*
 * Serves the REST alert and notification-policy operations by turning request DTOs into
 * notification queries, state changes and policy DAO calls. getAlerts builds one GetNotifications
 * query from the filter (a since value, or else a state and severity) and wraps the adapted alerts
 * in a Page. updateAlerts copies each requested property by reflection onto an inner Alert
 * subclass whose setters write straight through PelvemexSystemNotifications. The mark-all methods
 * fetch matching notifications and set one new state on all their ids at once. Policy calls
 * validate the DTO, adapt it to the domain type, and fetch the DAO anew on each call.
 */
package com.pelvemex.broker.impl.v310;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.pelvemex.alertmgmt.dao.NotificationPoliciesDAO;
import com.pelvemex.alertmgmt.dao.impl.NotificationPoliciesDAOImpl;
import com.pelvemex.alertmgmt.exception.DAOException;
import com.pelvemex.api.rest.UnsupportedApiException;
import com.pelvemex.api.rest.v310.ErrorCodes;
import com.pelvemex.api.rest.v310.broker.AlertBroker;
import com.pelvemex.api.rest.v310.broker.BrokerImplInfo;
import com.pelvemex.api.rest.v310.broker.exception.ResourceNotFoundException;
import com.pelvemex.api.rest.v310.dto.AlertFilterSpec;
import com.pelvemex.api.rest.v310.dto.Page;
import com.pelvemex.api.rest.v310.dto.PelvemexException;
import com.pelvemex.api.rest.v310.dto.ValidationException;
import com.pelvemex.api.rest.v310.dto.domain.Alert;
import com.pelvemex.api.rest.v310.dto.domain.NotificationPolicy;
import com.pelvemex.api.rest.v310.dto.domain.beans.alerts.AlertDownloadableReportFilter;
import com.pelvemex.api.rest.v310.dto.domain.beans.alerts.AlertFilterScope;
import com.pelvemex.api.sorting.comparator.BaseComparator;
import com.pelvemex.broker.impl.v300.adapter.AlertAdapter;
import com.pelvemex.broker.impl.v310.adapter.NotificationPolicyApiAdapter;
import com.pelvemex.config.ApplicationConfig;
import com.pelvemex.db.Notification;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.db.transactions.GetNotifications;
import com.pelvemex.management.DefaultPelvemexSystemCredentialsProvider;
import com.pelvemex.management.PelvemexSystem;
import com.pelvemex.management.PelvemexSystemNotifications;
import com.pelvemex.platform.dataTransfer.IdValueSo;
import com.pelvemex.rbac.model.Credentials;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.azeckoski.reflectutils.ReflectUtils;
import org.reflections.util.Utils;

/**
 * REST broker for alerts and notification policies. Alert reads and writes go through
 * GetNotifications and PelvemexSystemNotifications, and policies go through NotificationPoliciesDAO.
 * Failures reach callers as PelvemexException or ValidationException.
 */
public class AlertBrokerImpl implements AlertBroker{
	protected static Logger logger = Logger.getLogger("restapi");

	/**
	 * Single-letter-style state codes stored with notifications; the same values are used as query
	 * filters in getAlerts and markAllReadOrArchived and as the values written by setState.
	 */
	public static final String DB_STATE_NEW = "n";
	public static final String DB_STATE_ACKNOWLEDGED = "ak";
	public static final String DB_STATE_ARCHIVED = "ac";

	@Override
	public Page getAlerts(AlertFilterSpec params) throws Page.PaginationException {
		// Start time for the elapsed-time figure set on the page at the end.
		long startFindTime = System.currentTimeMillis();
	    Page page = new Page(params);

	    // Unless a sort field is given, order by creation time, newest first.
		List<IdValueSo> orderByList = new ArrayList<>();
		// Exactly one sort entry is built: id holds the field name and n holds the direction name.
		IdValueSo sortField = new IdValueSo();
		orderByList.add(sortField);
	    if (!Utils.isEmpty(params.getSortedBy())) {
	    	sortField.id = params.getSortedBy();
			// A sort field with no sort order defaults to descending; a given order replaces it.
			sortField.n = BaseComparator.Sort.DESC.name();
	    	if (!Utils.isEmpty(params.getSortOrder())) {
	    		sortField.n = params.getSortOrder();
	    	}
	    }
	    else {
	        sortField.id = Util.CREATION_TIME_FIELD;
            sortField.n = BaseComparator.Sort.DESC.name();
	    }

        // A limit of zero or less from the caller falls back to the UI maximum.
        int limit = GetNotifications.UI_MAX_ALERTS_SIZE;
        if (params.getLimit() > 0)
            limit = params.getLimit();

        GetNotifications getNotifications = null;
        boolean isPelvemexCenterRequest = false;
        // Used only to label log and error messages; it becomes "archived" only for the ARCHIVED
        // state branch and stays "inbox" on the since path.
        String itemStateFetch = "inbox"; // States are inbox by default, other states are acknowledged or archived.
        params.getSortedBy();

        // A since parameter trumps everything else.
        if (params.getSince() != null) {
            // One row more than the limit is requested so that, when the store has more, row index
            // limit reveals where the next page begins; with limit 50, 51 rows are asked for and a
            // 51st result sets the next offset.
            getNotifications = new GetNotifications(params.getSince(), limit + 1);
            // Only this path sets a next offset date and uses the since-specific failure log.
            isPelvemexCenterRequest = true;
        }
        else {
            boolean isNotInState = false; // check for only given states
            String severity = null;
            Alert.AlertSeverityType alertSeverity = params.getSeverity();
            if (alertSeverity != null) {
                // Any severity other than ALERT maps to "n"; no severity leaves the filter null.
                severity = (alertSeverity == Alert.AlertSeverityType.ALERT) ? "a" : "n";
            }
            Alert.AlertState alertState = params.getState();

            if (alertState == null) {
                isNotInState = true; // get ALL except Archived state
                // Both the page size and the second count argument receive the same limit here,
                // and the offset always starts at zero, so this path returns only a first page.
                getNotifications = new GetNotifications(isNotInState, DB_STATE_ARCHIVED, severity, 0L, limit, limit, orderByList);
            }
            else if (alertState == Alert.AlertState.NEW) {
                getNotifications = new GetNotifications(isNotInState, DB_STATE_NEW, severity, 0L, limit, limit, orderByList);
            }
            else if (alertState == Alert.AlertState.ACKNOWLEDGED) {
                getNotifications = new GetNotifications(isNotInState, DB_STATE_ACKNOWLEDGED, severity, 0L, limit, limit, orderByList);
            }
            else {
                itemStateFetch = "archived";
                getNotifications = new GetNotifications(isNotInState, DB_STATE_ARCHIVED, severity, 0L, limit, limit, orderByList);
            }
        }

        Notification nextNotification = null;
        List<Alert> results = new ArrayList<>();
        page.setItems(results);

        // Get the notifications from the database
        try {
        	// All notifications returned are adapted, including the extra row fetched on the since
        	// path, so that row also appears among the items.
        	List<Notification> notifications = getNotifications.execute();
            if (isPelvemexCenterRequest && notifications.size() > limit) {
                // the notification past the limit marks where the next page starts
                nextNotification = notifications.get(limit);
            }
        	List<Alert> alerts = AlertAdapter.adaptToAlerts(notifications);
        	if (CollectionUtils.isNotEmpty(alerts)) {
        		results.addAll(alerts);
        	}
        } catch (Exception e) {
        	// Falls back to toString when the exception carries no usable message, so the error
        	// never has a blank description.
        	String msg = (!StringUtils.isBlank(e.getMessage()) ? e.getMessage() : e.toString());
        	if (isPelvemexCenterRequest) {
        		Log.log(Log.Message.UI_GET_NOTIFICATIONS_SINCE_FAILED, "getAlerts", params.getSince(), e.toString());
        	} else {
        		Log.log(Log.Message.UI_GET_NOTIFICATIONS_FAILED, itemStateFetch, e.toString());
        	}
        	// Any failure, checked or unchecked, leaves the method as a PaginationException
        	// carrying the state label and message.
        	throw new Page.PaginationException(ErrorCodes.GET_NOTIFICATIONS_FAILED, itemStateFetch, msg);
        }

        page.setItems(results);
        page.sortPurge(params);
        // Total is counted after sortPurge, so it reflects the items actually left on the page,
        // and filteredTotal is set to the same number.
        page.setTotal(page.getItems() != null ? new Long(page.getItems().size()) : null);
        page.setFilteredTotal(page.getTotal());
        if (nextNotification != null) {
            // The update timestamp of the first row past the limit is what the client passes back
            // as since for the next request.
            page.setNextOffsetDate(nextNotification.getUpdateTimestamp(false));
        }
        page.setCompletedIn(System.currentTimeMillis() - startFindTime);

        return page;
	}

	/**
	 * Alert subclass whose setters persist immediately for one alert id instead of holding values;
	 * updateAlerts drives it through reflection.
	 */
	protected class AlertsPropertiesImpl extends Alert{
		private PelvemexSystemNotifications pelvemexSystemNotifications;
		/**
		 * One-element array because the notification service takes id arrays; the constructor
		 * fills the single slot.
		 */
		private String idList[] = new String[1];
		/**
		 * Setters cannot throw checked exceptions through the reflective call, so a failure is
		 * parked here for updateAlerts to collect after each property.
		 */
		private Exception lastOperationException;

		public AlertsPropertiesImpl(String alertId) {
			pelvemexSystemNotifications = new PelvemexSystemNotifications(new DefaultPelvemexSystemCredentialsProvider());
			idList[0] = alertId;
		}

		@Override
		public void setComment(String comment) {
			try {
				pelvemexSystemNotifications.setNotificationComment(idList, comment);
			} catch (PelvemexSystem.OperationFailedException e) {
				lastOperationException = new PelvemexException("Error saving alert comment:" + e.toString());
			}
		}

		@Override
        public void setState(AlertState state) {
			try {
			    // A null or unlisted state falls through to the NEW code rather than failing.
			    String dbState = DB_STATE_NEW;
			    if (state == AlertState.NEW) {
			        dbState = DB_STATE_NEW;
			    }
			    else if (state == AlertState.ACKNOWLEDGED) {
			        dbState = DB_STATE_ACKNOWLEDGED;
			    }
                else if (state == AlertState.ARCHIVED) {
                    dbState = DB_STATE_ARCHIVED;
                }
				pelvemexSystemNotifications.setNotificationState(idList, dbState);
			} catch (PelvemexSystem.OperationFailedException e) {
				lastOperationException = new PelvemexException("Error saving alert state:" + e.toString());
			}
		}

		/**
		 * Reading clears the stored error, so each failure is reported once and does not leak into
		 * the next property's check.
		 */
		private Exception getLastOperationException() {
			Exception t = lastOperationException;
			lastOperationException = null;
			return t;
		}
	}

	@Override
	public void updateAlerts(List<Alert> alerts, Set<String> propertiesToBeUpdated) throws PelvemexException {
		// A null or empty alert list or property set returns quietly with nothing written or
		// logged.
		if (!CollectionUtils.isNotEmpty(alerts) || !CollectionUtils.isNotEmpty(propertiesToBeUpdated)) {
			return;
		}
		List<String> updatedAlertInfo = new ArrayList<>();
		for (Alert alert : alerts) {
			String uuid = alert.getUuid().getUuid();
			AlertsPropertiesImpl alertsImpl = new AlertsPropertiesImpl(uuid);
			ReflectUtils ru = ReflectUtils.getInstance();

			// BrokerImplInfo inspects the wrapper to decide which property names have a working
			// setter.
			BrokerImplInfo implInfo = new BrokerImplInfo(alertsImpl);
			StringBuffer sb = new StringBuffer();
			sb.append(uuid + "->");
			// Properties are applied one at a time and each write persists at once, so a later
			// failure leaves earlier properties and earlier alerts already changed.
			for (String aProperty : propertiesToBeUpdated) {
				// only properties with an implemented setter can be updated
				if (implInfo.isSetterImplemented(aProperty)) {
					Object fieldValue = ru.getFieldValue(alert, aProperty);
					// Setting the field on the wrapper invokes its overridden setter, which
					// performs the store write.
					ru.setFieldValue(alertsImpl, aProperty, fieldValue);
					// Entries are appended with no separator, e.g. id abc with comment hi and
					// state NEW gives "abc->comment:histate:NEW".
					sb.append(aProperty + ":" + fieldValue);

					//check for errors
					Exception te = alertsImpl.getLastOperationException();
					// Checked right after each property so the first store failure stops the whole
					// update.
					if (te != null) {
						throw new PelvemexException(te);
					}
				} else {
					// An unsupported property aborts the update, even if it appears after
					// supported ones that were already written.
					throw new PelvemexException("Update of property " + aProperty + " is not supported.");
				}
			}
			updatedAlertInfo.add(sb.toString());
		}
		// The audit entry is written only after every alert and property succeeded, under the
		// system credentials' user name.
		Credentials credentialsProvider = new DefaultPelvemexSystemCredentialsProvider();
		Log.log(Log.Message.USER_ACTION_UPDATE_APPLIANCE, credentialsProvider.getUsername(),
				"default",
				StringUtils.join(updatedAlertInfo, ","));
	}

	@Override
	public String createAlert(Alert alert) throws PelvemexException {
		throw new UnsupportedOperationException();
	}

    @Override
    public AlertFilterScope getFilterScope() throws UnsupportedApiException {
        throw new UnsupportedApiException();
    }

    @Override
    public void markAllRead() throws PelvemexException {
        markAllReadOrArchived(true);
    }

    @Override
    public void markAllArchived() throws PelvemexException {
        markAllReadOrArchived(false);
    }

    /**
     * true fetches alerts in the new state and moves them to acknowledged; false fetches with the
     * flag set, as in getAlerts' no-state case, and moves them to archived.
     */
    private void markAllReadOrArchived(boolean isMarkAllRead) throws PelvemexException {
        GetNotifications getNotifications = null;
        String newState;

        if (isMarkAllRead) {
            getNotifications = new GetNotifications(false, DB_STATE_NEW, 0L, -1, -1L, null);
            newState = DB_STATE_ACKNOWLEDGED;
        }
        else {
            getNotifications = new GetNotifications(true, DB_STATE_ARCHIVED, 0L, -1, -1L, null);
            newState = DB_STATE_ARCHIVED;
        }

        try {
            List<Notification> notifications = getNotifications.execute();
            // No matching notifications means no state call at all.
            if (CollectionUtils.isEmpty(notifications)) {
                return;
            }

            ArrayList<String> list = new ArrayList<>();
            for (Notification nf: notifications) {
                // Each notification is adapted only to read its alert uuid for the id array.
                Alert alert = AlertAdapter.adaptToAlert(nf);
                list.add(alert.getUuid().getUuid());
            }

            String[] idList = list.toArray(new String[list.size()]);
            PelvemexSystemNotifications pelvemexSystemNotifications = new PelvemexSystemNotifications(
                    new DefaultPelvemexSystemCredentialsProvider());
            // One call changes the state of every collected id.
            pelvemexSystemNotifications.setNotificationState(idList, newState);
        } catch (PersistenceException e) {
            // Both failure types are turned into PelvemexException with the message, or toString
            // when the message is blank.
            String msg = (!StringUtils.isBlank(e.getMessage()) ? e.getMessage() : e.toString());
            throw new PelvemexException(msg);
        } catch (PelvemexSystem.OperationFailedException e) {
            String msg = (!StringUtils.isBlank(e.getMessage()) ? e.getMessage() : e.toString());
            throw new PelvemexException(msg);
        }
    }

    @Override
    public String createAlertsListDownloadableUrl(AlertDownloadableReportFilter config) throws UnsupportedApiException,
            PelvemexException {
        throw new UnsupportedApiException();
    }

    @Override
    public NotificationPolicy createPolicy(NotificationPolicy policy) throws ValidationException, PelvemexException {
        // Validation failures become ValidationException of type INVALID_DATA with the exception's
        // message.
        try {
            validateNotificationPolicy(policy);
        } catch (IllegalArgumentException ex) {
            throw new ValidationException(ValidationException.ValidationExceptionType.INVALID_DATA, com.pelvemex.api.rest.util.Util.getMessage(ex), ex);
        }
        com.pelvemex.alertmgmt.notification.NotificationPolicy domainPolicy = NotificationPolicyApiAdapter.adaptToDomainObject(policy);
        try {
            getNotificationPoliciesDAO().insert(domainPolicy);
        } catch (IllegalArgumentException e) {
            throw new ValidationException(ValidationException.ValidationExceptionType.INVALID_DATA, com.pelvemex.api.rest.util.Util.getMessage(e), e);
        } catch (DAOException e) {
            throw new PelvemexException(e);
        }
        // The DTO returned is built from the same domain object that was passed to insert.
        return NotificationPolicyApiAdapter.adaptToDto(domainPolicy);
    }

    @Override
    public NotificationPolicy updatePolicy(NotificationPolicy policy) throws ValidationException, PelvemexException {
        try {
            validateNotificationPolicy(policy);
        } catch (IllegalArgumentException ex) {
            throw new ValidationException(ValidationException.ValidationExceptionType.INVALID_DATA, com.pelvemex.api.rest.util.Util.getMessage(ex), ex);
        }
        // The id check runs only after the name and alert-id checks have passed.
        if (policy.getUuid() == null || StringUtils.isBlank(policy.getUuid().toString())) {
            throw new ValidationException(ValidationException.ValidationExceptionType.INVALID_PROPERTIES,
                    ErrorCodes.UPDATE_NOTIFICATION_POLICY_VALIDATION_FAILED, "Notification policy has an invalid ID");
        }
        com.pelvemex.alertmgmt.notification.NotificationPolicy domainPolicy = NotificationPolicyApiAdapter.adaptToDomainObject(policy);
        try {
            int numRows = getNotificationPoliciesDAO().update(domainPolicy);
            // Zero rows updated is raised inside the try so the catch below reports an unknown id
            // as INVALID_DATA.
            if (numRows == 0) {
                throw new IllegalArgumentException("Notification policy not found for given ID " + policy.getUuid().toString());
            }
        } catch (IllegalArgumentException e) {
            throw new ValidationException(ValidationException.ValidationExceptionType.INVALID_DATA, com.pelvemex.api.rest.util.Util.getMessage(e), e);
        } catch (DAOException e) {
            throw new PelvemexException(e);
        }
        return NotificationPolicyApiAdapter.adaptToDto(domainPolicy);
    }

    @Override
    public int deletePolicy(UUID policyId) throws ResourceNotFoundException, PelvemexException {
        if (policyId == null || StringUtils.isBlank(policyId.toString())) {
            // Blank or null ids are rejected with the update-policy error code before any DAO
            // call.
            throw new ValidationException(ValidationException.ValidationExceptionType.INVALID_PROPERTIES,
                    ErrorCodes.UPDATE_NOTIFICATION_POLICY_VALIDATION_FAILED, "Invalid notification policy ID");
        }
        try {
            // The DAO's row count is returned as is; this method does not treat zero as not found.
            return getNotificationPoliciesDAO().delete(policyId);
        } catch (DAOException e) {
            throw new PelvemexException(e);
        }
    }

    @Override
    public NotificationPolicy getPolicy(UUID policyId) throws ResourceNotFoundException, PelvemexException {
        if (policyId == null || StringUtils.isBlank(policyId.toString())) {
            throw new ValidationException(ValidationException.ValidationExceptionType.INVALID_PROPERTIES,
                    ErrorCodes.GET_NOTIFICATION_POLICY_VALIDATION_FAILED, "Invalid notification policy ID");
        }
        try {
            // The domain result is passed to the adapter without a null check here.
            com.pelvemex.alertmgmt.notification.NotificationPolicy domainPolicy = getNotificationPoliciesDAO().getById(policyId);
            return NotificationPolicyApiAdapter.adaptToDto(domainPolicy);
        } catch (IllegalArgumentException e) {
            throw new ValidationException(ValidationException.ValidationExceptionType.INVALID_DATA, com.pelvemex.api.rest.util.Util.getMessage(e), e);
        } catch (DAOException e) {
            throw new PelvemexException(e);
        }
    }

    @Override
    public NotificationPolicy getPolicyForAlertId(String alertId) throws PelvemexException {
        // Null, empty or whitespace-only alert ids are rejected before the DAO lookup.
        if (StringUtils.isBlank(alertId)) {
            throw new ValidationException(ValidationException.ValidationExceptionType.INVALID_PROPERTIES,
                    ErrorCodes.GET_NOTIFICATION_POLICY_VALIDATION_FAILED, "Invalid alert ID");
        }
        try {
            com.pelvemex.alertmgmt.notification.NotificationPolicy domainPolicy = getNotificationPoliciesDAO()
                    .getByAlertPolicyId(alertId);
            return NotificationPolicyApiAdapter.adaptToDto(domainPolicy);
        } catch (DAOException e) {
            throw new PelvemexException(e);
        }
    }

    @Override
    public List<NotificationPolicy> getPolicies() throws PelvemexException {
        // A null or empty DAO result yields an empty list, never null.
        List<NotificationPolicy> notificationPolicies = Lists.newArrayList();
        try {
            List<com.pelvemex.alertmgmt.notification.NotificationPolicy> domainPolicies = getNotificationPoliciesDAO().get();
            if (CollectionUtils.isNotEmpty(domainPolicies)) {
                for (com.pelvemex.alertmgmt.notification.NotificationPolicy domainPolicy : domainPolicies) {
                    notificationPolicies.add(NotificationPolicyApiAdapter.adaptToDto(domainPolicy));
                }
            }
            return notificationPolicies;
        } catch (DAOException e) {
            throw new PelvemexException(e);
        }
    }

    /**
     * Checks run in order and the first failing one throws, so a null policy is reported before a
     * missing name or empty alert-id list.
     */
    private void validateNotificationPolicy(NotificationPolicy policy) {
        if (policy == null) {
            throw new IllegalArgumentException("Notification policy cannot be null");
        } else if (StringUtils.isBlank(policy.getName())) {
            throw new IllegalArgumentException("Notification policy is missing required 'name' field");
        } else if (CollectionUtils.isEmpty(policy.getAlertIds())) {
            throw new IllegalArgumentException("Notification policy must specify at least one alert id");
        }
    }

    /**
     * Public so tests can override it; each call asks the DAO factory again with the application
     * config class and the policy black list read from the named constant.
     */
    @VisibleForTesting
    public NotificationPoliciesDAO getNotificationPoliciesDAO() {
        return NotificationPoliciesDAOImpl.getInstance(ApplicationConfig.class,
                Constants.getAsArray("pelvemex.notification.policy.black.list"));
    }

}
