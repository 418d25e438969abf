/*
 * Supplies the TPS-specific steps of the Report base class: the report type, how Realstore and the
 * secondary controller produce their raw TPS files, and which platform and server files are
 * included. Failures while asking Realstore or the platform go to reportCreationError rather than
 * being thrown. The secondary request declares its Thrift exceptions for the caller to handle.
 */
package com.pelvemex.tps;

import com.pelvemex.ipc.client.ServiceFactory;
import com.pelvemex.ipc.client.ThriftServerCommunicationException;
import com.pelvemex.ipc.client.UiServiceFactory;
import com.pelvemex.ipc.generated.SecondaryReportParams;
import com.pelvemex.ipc.generated.PelvemexThriftException;
import com.pelvemex.platform.Platform;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.apache.thrift.TException;

/**
 * Class holding the specifics about a TPS Report.
 *
 */
class TPSReport extends Report {

	/**
	 * Create a TPS report using the specified reason and with the
	 * specified timestamp.
	 *
	 * @param reason reason for the report
	 * @param reportCreationTime report creation time
	 */
	TPSReport(ReportReason reason, Calendar reportCreationTime) {
		super(reason, reportCreationTime);
	}

	@Override
	ReportType getReportName() {
		return ReportType.TPS_REPORT;
	}

	@Override
	void requestReportFromRealstore(String reportStagingDirectory) {
		try {
			ServiceFactory.getRealstorePhoneHomeService().writeTpsFiles(reportStagingDirectory);
		} catch (PelvemexThriftException e) {
			// Both Thrift exception types are handled the same way: the error is recorded against
			// controllerSubdir under this step's name.
			reportCreationError(controllerSubdir, "requestReportFromRealstore", e.toString());
		} catch (TException e) {
			reportCreationError(controllerSubdir, "requestReportFromRealstore", e.toString());
		}
	}

	@Override
	SecondaryReportParams requestReportFromSecondary()
			throws ThriftServerCommunicationException, PelvemexThriftException, TException {
		return UiServiceFactory.getUiPhoneHomeService().generateControllerRawTpsReport();
	}

	@Override
	Map getCoversheetData() {
		// TPS reports carry no coversheet fields; a new empty map is returned on every call.
		return new HashMap<>();
	}

	@Override
	void preparePlatformFiles() {
		// TEST reports skip platform files; Throwable is caught so that even errors from the
		// platform layer become report creation errors.
		if (ReportReason.TEST != this.reason) {
			try {
				Platform.get().createPhoneHomeFiles(controllerSubdir.getAbsolutePath());
			} catch (Throwable t) {
				reportCreationError(controllerSubdir, "createPlatformFiles", t.toString());
			}
		} else {
			logger.debug("Report for unit test, skip the platform files.");
		}
	}

	@Override
	void supportBundleFromSystemManagement() {
	}

	@Override
	public void prepareServerFiles() {
		prepareCommonServerFiles();
		primaryControllerServerFiles();
	}
}
