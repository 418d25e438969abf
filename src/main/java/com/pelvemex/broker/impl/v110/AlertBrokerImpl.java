/*
 * Turns stored notifications into pages of ApplianceAlert beans for reads, and writes alert
 * comment and state changes back through the notification system for updates. getAlerts runs one
 * of three GetNotifications queries: a since-date query, an inbox query or an archived query. It
 * then maps each row's severity and state codes to enums and lets the page sort and trim the
 * result. updateAlerts copies each requested property by reflection into a private Alerts subclass
 * whose setters write straight through to the notification system. That subclass records a failure
 * in a field that is read and cleared after each property.
 */
package com.pelvemex.broker.impl.v110;

import com.pelvemex.api.rest.Resource;
import com.pelvemex.api.rest.v110.broker.AlertBroker;
import com.pelvemex.api.rest.v110.broker.BaseManagedEntityBroker;
import com.pelvemex.api.rest.v110.broker.BrokerImplInfo;
import com.pelvemex.api.rest.v110.dto.Page;
import com.pelvemex.api.rest.v110.dto.PageFilterSpec;
import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.api.rest.v110.dto.Uuid;
import com.pelvemex.api.rest.v110.dto.domain.Alerts;
import com.pelvemex.api.rest.v110.dto.domain.beans.alerts.ApplianceAlert;
import com.pelvemex.api.sorting.comparator.BaseComparator;
import com.pelvemex.db.Notification;
import com.pelvemex.db.transactions.GetNotifications;
import com.pelvemex.management.DefaultPelvemexSystemCredentialsProvider;
import com.pelvemex.management.PelvemexSystem;
import com.pelvemex.management.PelvemexSystemNotifications;
import com.pelvemex.platform.dataTransfer.IdValueSo;
import com.pelvemex.rbac.model.Credentials;
import com.pelvemex.sm.common.util.DateFormatISO8601;
import com.pelvemex.util.Log;
import com.pelvemex.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.ws.rs.core.MultivaluedMap;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.azeckoski.reflectutils.ReflectUtils;
import org.reflections.util.Utils;

public class AlertBrokerImpl extends BaseManagedEntityBroker<Alerts> implements AlertBroker {
	
	protected static Logger logger = Logger.getLogger("restapi");

	@Override
	public Page getAlerts(PageFilterSpec params) {
		return null;
	}

	@Override
	public Page getAlerts(String uuid, boolean inboxedItems, PageFilterSpec params) {

		// The start time feeds setCompletedIn at the end, so the reported duration covers the
		// query, the mapping and the sortPurge.
		long startFindTime = System.currentTimeMillis();
		Page page = new Page(params);

		// Check params and add defaults, if necessary
		List<IdValueSo> orderByList = new ArrayList<IdValueSo>();
		// Only one sort field is ever sent. A caller-supplied sortedBy defaults to DESC unless
		// sortOrder is also given. With no sortedBy, the sort is creation time, newest first.
		IdValueSo sortField = new IdValueSo();
		orderByList.add(sortField);
		if (!Utils.isEmpty(params.getSortedBy())) {
			sortField.id = params.getSortedBy();
			sortField.n = BaseComparator.Sort.DESC.name();
			if (!Utils.isEmpty(params.getSortOrder())) sortField.n = params.getSortOrder();
		} else { // Default sort order for notifications
			sortField.id = Util.CREATION_TIME_FIELD;
			sortField.n = BaseComparator.Sort.DESC.name();
		}

		// Only a positive limit overrides the default. A limit of 0 or less keeps
		// UI_MAX_ALERTS_SIZE.
		int limit = GetNotifications.UI_MAX_ALERTS_SIZE;
		if (params.getLimit() > 0) limit = params.getLimit();

		params.getSortedBy();
		boolean isPelvemexCenterRequest = false;
		GetNotifications getNotifications = null;
		// A since date wins over inboxedItems. This query asks for limit+1 rows so that an extra
		// row shows there is more to fetch. For example, with limit 50 and 51 rows returned, the
		// row at index 50 becomes nextNotification.
		if (params.getSince() != null) {
			 getNotifications = new GetNotifications(params.getSince(), limit+1);
			 isPelvemexCenterRequest = true;
		}
		else if (inboxedItems) {
			// The boolean is the only difference between the inbox and archived queries. It
			// matches the "inbox" or "archived" word used in the failure log below.
			getNotifications = new GetNotifications(true, "ac", 0L, limit, limit, orderByList);
		} else {
			getNotifications = new GetNotifications(false, "ac", 0L, limit, limit, orderByList);
		}

		Notification nextNotification = null;
		List<ApplianceAlert> results = new ArrayList<ApplianceAlert>();
		// The results list is attached before the query runs, so a page returned after a caught
		// exception still carries a list (possibly partly filled) next to its error.
		page.setItems(results);

		try {
			List<Notification> notifications = getNotifications.execute();

			if (isPelvemexCenterRequest && notifications.size()>limit) {
				nextNotification = notifications.get(limit);
			}

			for (Notification notification : notifications) {

				int alertId							= notification.getSeqnum();
				ApplianceAlert.AlertSeverityType alertSeverity = ApplianceAlert.AlertSeverityType.ALERT;
				// Only the code "n" maps to NOTICE; every other severity code becomes ALERT.
				if (notification.getSeverity().equals("n")) alertSeverity = ApplianceAlert.AlertSeverityType.NOTICE;

				ApplianceAlert.AlertState alertState = ApplianceAlert.AlertState.NEW;
				// "ak" maps to ACKNOWLEDGED, "ac" to ARCHIVED, and any other code to NEW. This is
				// the reverse of the mapping in setState.
				if (notification.getState().equals("ak")) alertState = ApplianceAlert.AlertState.ACKNOWLEDGED;
				else if (notification.getState().equals("ac")) alertState = ApplianceAlert.AlertState.ARCHIVED;

				// Interning lets alerts from the same source share one String instance; a null
				// source stays null.
				String sourceStr = notification.getSource() != null ? notification.getSource().intern() : null;
				ApplianceAlert alert = new ApplianceAlert(
						  alertId, 
						  notification.getMessage(), 
						  sourceStr,
						  alertSeverity,
						  alertState, 
						  notification.getComment(), 
						  notification.getNotifiedTimestamp(false).getTime(),
						  notification.isEmailSent(),
						  notification.getUpdateTimestamp(false).getTime());

				results.add(alert);
			}
		} catch (Exception e) {
			// A blank exception message falls back to toString(), so the error bean always has
			// some text.
			String msg = !StringUtils.isBlank(e.getMessage()) ? e.getMessage() : e.toString();
			// Since-date failures use their own log code and put the since date, in ISO 8601 form,
			// into the error bean. Other failures report which list, inbox or archived, was being
			// read.
			if (isPelvemexCenterRequest) {
				Log.log(Log.Message.UI_GET_NOTIFICATIONS_SINCE_FAILED, "getAlerts", params.getSince(), e.toString());
				page.addError(Resource.createErrorBean(e,
						 Log.Message.UI_GET_NOTIFICATIONS_SINCE_FAILED.getCode(),
						 "Error fetching alerts",
						 Log.Message.UI_GET_NOTIFICATIONS_SINCE_FAILED.getRuntimeMessageTemplate(),
						 DateFormatISO8601.format(params.getSince()),
						 msg));
			}
			else {
				String state	=  inboxedItems ? "inbox" : "archived";
				Log.log(Log.Message.UI_GET_NOTIFICATIONS_FAILED, "getAlerts", state, e.toString());
				page.addError(Resource.createErrorBean(e,
						 Log.Message.UI_GET_NOTIFICATIONS_FAILED.getCode(),
						 "Error fetching alerts",
						 Log.Message.UI_GET_NOTIFICATIONS_FAILED.getRuntimeMessageTemplate(),
						 msg));
			}
		}

		page.setItems(results);
		// The next offset is the update timestamp of the extra row fetched in since mode, so the
		// caller can resume from that point.
		page.sortPurge(params);
		if (nextNotification != null) {
			page.setNextOffsetDate(nextNotification.getUpdateTimestamp(false));
		}
		page.setCompletedIn(System.currentTimeMillis() - startFindTime);

		return page;
	}

 	/**
	 * Implements set only, through the setters of AlertsPropertiesImpl.
	 * @param alerts
	 * @param propertiesToBeUpdated
	 */
	@Override
	public void updateAlerts(Alerts alerts, Set<String> propertiesToBeUpdated) throws PelvemexException {
		// A null entity or an empty property set returns quietly, so no change is made and no user
		// action is logged.
		if (alerts == null) return;
		if ((propertiesToBeUpdated == null) || propertiesToBeUpdated.isEmpty()) return;

		AlertsPropertiesImpl alertsImpl = new AlertsPropertiesImpl();
		ReflectUtils ru = ReflectUtils.getInstance();
		// BrokerImplInfo tells which setters AlertsPropertiesImpl overrides. A property without
		// one throws, and any properties handled before it in the set's iteration order have
		// already been written.
		BrokerImplInfo implInfo = new BrokerImplInfo(alertsImpl);
		ArrayList<String> nameAndValues = new ArrayList<>();
		for (String aProperty : propertiesToBeUpdated) {
			if (implInfo.isSetterImplemented(aProperty)) {
				// Setting the value on alertsImpl runs its overriding setter, which does the
				// actual write to the notification system.
				ru.setFieldValue(alertsImpl, aProperty, ru.getFieldValue(alerts, aProperty));
				nameAndValues.add(aProperty + ":" + ru.getFieldValue(alerts, aProperty));
				// Reading the exception also clears it, so each property's failure is checked
				// right after its own set and cannot leak into the next one.
				Exception te = alertsImpl.getLastOperationException();
				if (te != null) {
					throw new PelvemexException(te);
				}
			} else {
				/**
				 * Invalid property update request to update.
				 */
				throw new PelvemexException("Update of property " + aProperty + " is not supported.");
			}
		}

		// The audit log is written only after every property has succeeded. It lists each
		// name:value pair that was applied.
		Credentials credentialsProvider = new DefaultPelvemexSystemCredentialsProvider();
        Log.log(Log.Message.USER_ACTION_UPDATE_APPLIANCE, credentialsProvider.getUsername(), "default", Arrays.toString(nameAndValues.toArray()));
	}

	@Override
	public Alerts getManagedEntity(Uuid meUuid) throws PelvemexException {
		return null;
	}

	@Override
	public List<Alerts> searchManagedEntities(
			MultivaluedMap<String, String> queryParameters) {
		return null;
	}
		
	private class AlertsPropertiesImpl extends Alerts {

		private Exception lastOperationException;

		@Override
		public void setAlerts(List<ApplianceAlert> alerts) {
			// A comment is written only when non-empty and a state only when non-null, so one
			// alert can trigger both calls. A failure does not stop the loop, and a later failure
			// overwrites an earlier one, so only the last is reported.
			for (ApplianceAlert alert : alerts) {
				if (!StringUtils.isEmpty(alert.getComment())) {
					setComment(alert);
				}
				if (alert.getState() != null) {
					setState(alert);
				}
			}
		}

		public void setComment(ApplianceAlert alert) {
			try {
				PelvemexSystemNotifications pelvemexSystemNotifications = new PelvemexSystemNotifications(new DefaultPelvemexSystemCredentialsProvider());
				String[] idList = new String[1];
				// The notification calls take an array of ids, so each alert is sent as a
				// one-element list built from its numeric id.
				idList[0] = String.valueOf(alert.getId());
				pelvemexSystemNotifications.setNotificationComment(idList, alert.getComment());
			} catch (PelvemexSystem.OperationFailedException e) {
				lastOperationException = new PelvemexException("Error saving alert comment:" + e.toString());
			}
		}

		public void setState(ApplianceAlert alert) {
			try {
				PelvemexSystemNotifications pelvemexSystemNotifications = new PelvemexSystemNotifications(new DefaultPelvemexSystemCredentialsProvider());
				String[] idList = new String[1];
				idList[0] = String.valueOf(alert.getId());
				// Maps the enum back to the stored codes: NEW gives "n", ACKNOWLEDGED gives "ak",
				// ARCHIVED gives "ac".
				String state = "n";
				 if(alert.getState() == ApplianceAlert.AlertState.NEW) {
				 	state = "n";
				 } else if(alert.getState() == ApplianceAlert.AlertState.ACKNOWLEDGED) {
					 state = "ak";
				 } else if(alert.getState() == ApplianceAlert.AlertState.ARCHIVED) {
					 state = "ac";
				 }
				pelvemexSystemNotifications.setNotificationState(idList, state);
			} catch (PelvemexSystem.OperationFailedException e) {
				lastOperationException = new PelvemexException("Error saving alert state:" + e.toString());
			}
		}

		/**
		 * Returns the failure and resets it, so a failure is reported at most once.
		 */
		private Exception getLastOperationException() {
			Exception t = lastOperationException;
			lastOperationException = null;
			return t;
		}
	}
}
