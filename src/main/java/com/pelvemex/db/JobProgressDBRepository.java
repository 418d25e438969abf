/*
 * Keeps job progress records in the database behind one shared instance, handing each request to a
 * query or write transaction. The static GsonBuilder is passed to the read and write transactions
 * and is also used here to decode row JSON. getAllJobProgressFromTime yields rows as maps holding
 * an id and data, and persistAllJobProgressContents takes that same shape back, decoding each row
 * and writing only unexpired ones. Database failures are logged and rethrown as
 * JobProgressException, and getDefaultTTL works out per-job-type lifetimes in milliseconds from
 * settings.
 */
package com.pelvemex.db;

import com.google.common.collect.Lists;
import com.google.gson.GsonBuilder;
import com.pelvemex.db.transactions.GetJobProgressAsMap;
import com.pelvemex.db.transactions.GetJobProgressIds;
import com.pelvemex.db.transactions.GetJobProgresses;
import com.pelvemex.db.transactions.SetJobProgress;
import com.pelvemex.job.JobProgressException;
import com.pelvemex.oms.job.JobType;
import com.pelvemex.platform.dataTransfer.JobProgress;
import com.pelvemex.util.Constants;

import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class JobProgressDBRepository {
	private static final Logger logger = Logger.getLogger("job");

	public final static int NO_LIMIT = -1;
	/**
	 * Keys that each record map given to persistAllJobProgressContents must carry.
	 */
	private final static String JSON_COLUMN_NAME = "data";
	private static final String ID_COLUMN = "id";

	private final static Integer DEFAULT_MAX_RECORDS_TO_LOAD = 1000;

	private static JobProgressDBRepository instance = null;

	/**
	 * enableComplexMapKeySerialization makes Gson write maps whose keys are not strings as arrays
	 * of key-value pairs instead of using each key's toString.
	 */
	public static GsonBuilder gsonBuilder = new GsonBuilder().enableComplexMapKeySerialization();

	protected JobProgressDBRepository() {
	}

	/**
	 * Synchronized so that two first callers cannot each build an instance.
	 */
	public static synchronized JobProgressDBRepository getInstance() {
		if (instance == null) {
			instance = new JobProgressDBRepository();
		}
		return instance;
	}

	public JobProgress getJobProgress(String id, boolean includeExpired) throws JobProgressException {
		// A blank id throws IllegalArgumentException before the try, so it reaches the caller
		// unwrapped and unlogged.
		if (StringUtils.isBlank(id)) {
			throw new IllegalArgumentException("JobProgress id is null");
		}
		try {
			List<JobProgress> jpList = new GetJobProgresses(gsonBuilder).buildByIdQuery(id, includeExpired).execute();

			if (CollectionUtils.isEmpty(jpList)) {
				return null;
			}
			// Only the first row is returned when the query yields several; no rows gives null.
			return jpList.get(0);
		} catch (Exception e) {
			logger.error("Error querying job progress by id", e);
			throw new JobProgressException(e);
		}
	}

	public List<String> getExpiredJobProgressIds() throws JobProgressException {
		try {
			return new GetJobProgressIds().buildExpiredQuery().execute();
		} catch (Exception e) {
			logger.error("Error querying for expired job progresses", e);
			throw new JobProgressException(e);
		}
	}

	public List<String> getLiveJobProgressIds(int limit) throws JobProgressException {
		List<String> resultList = Lists.newArrayList();
		try {
			resultList = new GetJobProgressIds().buildNonExpiredWithOrderAndLimitQuery(limit).execute();
			return resultList;
		} catch (Exception e) {
			logger.error("Error querying for live job progress ids", e);
			throw new JobProgressException(e);
		}
	}

	public List<JobProgress> getLiveJobProgresses(int limit) throws JobProgressException {
		List<JobProgress> resultList = Lists.newArrayList();
		try {
			resultList = new GetJobProgresses(gsonBuilder).buildNonExpiredWithOrderAndLimitQuery(limit).execute();
			return resultList;
		} catch (Exception e) {
			logger.error("Error querying for live job progresses", e);
			throw new JobProgressException(e);
		}
	}

	public boolean setJobProgress(JobProgress jp) throws JobProgressException {
		// A null progress or blank workflow id returns false without touching the database; true
		// means the write ran without error.
		if (jp == null || StringUtils.isBlank(jp.getWorkflowId())) {
			logger.debug("Job progress is null or id is null");
			return false;
		}
		try {

			new SetJobProgress(jp, false, gsonBuilder).execute();
			return true;
		} catch (Exception e) {
			logger.error("Error setting job progress for: " + jp.getWorkflowId(), e);
			throw new JobProgressException(e);
		}
	}

	/**
	 *
	 * @param records the job progress rows, each holding an id and its JSON data.
	 * @throws JobProgressException
	 */
	public void persistAllJobProgressContents( List< Map < String, String > > records ) throws JobProgressException {
		try {
			long now = System.currentTimeMillis();

			// Null or empty input writes nothing.
			if (CollectionUtils.isNotEmpty(records)) {
				for (Map<String, String> record : records) {
					String id = record.get(ID_COLUMN);
					String data = record.get(JSON_COLUMN_NAME);
					if (StringUtils.isEmpty(data)) {
						// Thrown inside the try, so it too reaches the caller wrapped as
						// JobProgressException; rows before it have already been passed to
						// SetJobProgress.
						throw new IllegalArgumentException("No job progress data found for id " + id + " in the database.");
					}
					JobProgress jp = gsonBuilder.create().fromJson(data, JobProgress.class);
					if(jp == null || StringUtils.isBlank(jp.getWorkflowId())) {
						String errorMessage = "Error to persist job progres to database.  Job progress is null or Workflow Id is null";
						logger.error(errorMessage);
						throw new JobProgressException(errorMessage);
					}
					// only persist non-expired JobProgress
					if (jp.getLastUpdatedTime() + jp.getTimeToLiveInMs() >= now) {
						new SetJobProgress(jp, true, gsonBuilder).execute();
					}
				}
			}
		} catch (Exception e) {
			logger.error("Error persisting all job progress contents in the database. ", e);
			throw new JobProgressException(e);
		}
	}


	public  List< Map < String, String > > getAllJobProgressFromTime(long lastUpdatedTime, Integer maxRecords) throws JobProgressException {
		try {
			// A null maxRecords falls back to 1000 rows.
			maxRecords = maxRecords == null ? JobProgressDBRepository.DEFAULT_MAX_RECORDS_TO_LOAD : maxRecords;
			return new GetJobProgressAsMap().buildFromLastUpdatedTimeWithOrderAndLimitQuery(lastUpdatedTime, maxRecords).execute();
		} catch (Exception e) {
			logger.error("Error querying all job progress contents lastUpdatedTime is bigger or equals to  " + lastUpdatedTime + ", from database. ", e);
			throw new JobProgressException(e);
		}
	}

	public long getDefaultTTL(JobType jobType) {
		// Settings are in minutes and scaled by 60000: the 24*60 given here is 1440 minutes, or
		// 86,400,000 ms.
		long defaultTTL = Constants.getAsLong("pelvemex.job.type.default.ttl", 24 * 60);
		// Checked first because a switch on a null enum throws NullPointerException.
		if (jobType == null) {
			return defaultTTL * 60000;
		}

		switch (jobType) {
		case RELOCATE_VM:
			return Constants.getAsLong("pelvemex.job.type.relocate.vm.ttl", 24 * 60) * 60000;
		case SNAPSHOT_STORAGE_OBJECT:
		case CLONE_STORAGE_OBJECT:
		case CREATE_STORAGE_OBJECT:
		case UPDATE_STORAGE_OBJECT:
		case DELETE_STORAGE_OBJECT:
		case REVERT_STORAGE_OBJECT:
		case BIND_STORAGE_OBJECT:
		case UNBIND_STORAGE_OBJECT: {
			// Every storage object job type shares one lifetime; with the 48*60 given here that is
			// 2880 minutes, or 172,800,000 ms.
			return Constants.getAsLong("pelvemex.job.type.tso.ttl", 48 * 60) * 60000;
		}
		default:
			return defaultTTL * 60000;
		}
	}
}
