/*
 * Sends a report file to a phone-home server as an HTTPS multipart POST, and checks reachability
 * with a plain HTTPS GET in ping. upload builds a client through makeClient, which registers the
 * TLS scheme, timeouts and a no-retry policy and then calls setProxy; setProxy may set a Kerberos
 * proxy environment and NTLM credentials. upload then derives type and reason from the file name,
 * sends Base64url headers plus serial, md5 and file parts, and maps the outcome onto three
 * Throwable types. State shared with other threads is the cancelled flag and mpEntity, the latter
 * guarded by mpEntityLock, so cancel() can abort a running upload. The early exits in upload and
 * its finally block call restoreKrb5ProxyEnv to undo what setProxy changed.
 */
package com.pelvemex.tps;

import com.pelvemex.platform.ExecFailedException;
import com.pelvemex.platform.Platform;
import com.pelvemex.rbac.impl.Krb5Manager;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLContext;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.NTCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class UploadClient
{
    private String url;
    /**
     * Set by cancel(). upload() checks it before sending and again after an I/O failure, and
     * resets it to false when it raises UploadCancelledException.
     */
    private boolean cancelled = false;
    /**
     * The single listener handed to the multipart entity; it forwards each callback to every
     * listener registered through addProgressListener.
     */
    private UploadProgressListener progressListener;
    /**
     * Copy-on-write, so listeners can be added or removed while a callback is iterating without a
     * ConcurrentModificationException.
     */
    private List<UploadProgressListener> listeners = new CopyOnWriteArrayList<UploadProgressListener>();
    /**
     * Non-null only while upload() is building or sending a request, so that cancel() can reach
     * the entity in flight.
     */
    private AwesomeMultipartEntity mpEntity;
    private final Object mpEntityLock = new Object();
    private Krb5Manager krb5 = new Krb5Manager();

    public UploadClient(String serverURL)
    {
        // Null and empty URLs are rejected here, before any request is built.
        if (serverURL == null || serverURL.equals("")) {
            throw new IllegalArgumentException("UploadClient requires a URL");
        }
        if (serverURL.startsWith("http") || serverURL.contains("://")) {
            throw new IllegalArgumentException("UploadClient URL should not include the protocol portion of the URL");
        }
        this.url = serverURL;

        this.progressListener = new UploadProgressListener()
        {
            @Override
            public void uploadStarting()
            {
                for (UploadProgressListener l : listeners) {
                    l.uploadStarting();
                }
            }

            @Override
            public void uploadEnded()
            {
                for (UploadProgressListener l : listeners) {
                    l.uploadEnded();
                }
            }

            @Override
            public void transferred(long num)
            {
                for (UploadProgressListener l : listeners) {
                    l.transferred(num);
                }
            }
        };
    }

    /**
     * Holds a proxy account split into a domain and a user name, in the form NTCredentials needs.
     */
    static public class AuthdUserInfo
    {
        private String domain = "";
        private String username = "";

        public AuthdUserInfo(String domain, String userName)
        {
            this.domain = domain;
            this.username = userName;
        }

        public String getDomain()
        {
            return domain;
        }
        public void setDomain(String domain)
        {
            this.domain = domain;
        }
        public String getUsername()
        {
            return username;
        }
        public void setUsername(String username)
        {
            this.username = username;
        }

        public static AuthdUserInfo parsingUserName(String userAccount)
        {
            String domain = "";
            String username = "";
            int domainIndex = userAccount.indexOf("\\");
            if (domainIndex != -1) {
                domain = userAccount.substring(0, domainIndex);
                // Guards against a trailing backslash, where substring would have no characters
                // left to take.
                if (userAccount.length() > domainIndex + 1) {
                    username = userAccount.substring(domainIndex + 1);
                }
            } else {
                username = userAccount;
            }
            return new AuthdUserInfo(domain, username);
        }
    }

    /**
     * Connect to the upload URL using HTTP GET.
     * This method throws on all error conditions.
     *
     * @param proxyHost    name or IP address of HTTP proxy to use.
     * @param proxyPort    port on proxyHost to talk to.
     * @param userName     proxy user name, optionally prefixed with a domain and a backslash.
     * @param password     proxy password.
     * @throws IOException the HTTP GET got an error. The message will describe the problem.
     */
    public void ping(String proxyHost, int proxyPort, String userName, String password) throws IOException
    {
        DefaultHttpClient client = new DefaultHttpClient();
        // A proxy is used only when proxyHost is non-null, and credentials are passed only if both
        // name and password are non-blank.
        if (proxyHost != null) {
            if (StringUtils.isNotBlank(userName) && StringUtils.isNotBlank(password)) {
                setProxy(new ReportCreator.PhoneHomeProxy(proxyHost, proxyPort, userName, password), client);
            } else {
                setProxy(new ReportCreator.PhoneHomeProxy(proxyHost, proxyPort), client);
            }
        }

        try {
            HttpParams params = client.getParams();
            try {
                // If a lookup throws IllegalStateException, the timeouts still unset keep
                // HttpClient's defaults; a failed connection-timeout lookup also skips the
                // socket-timeout one.
                HttpConnectionParams.setConnectionTimeout(params, Constants.getAsInt("tps.timeout.connection"));
                HttpConnectionParams.setSoTimeout(params, Constants.getAsInt("tps.timeout.socket"));
            } catch (IllegalStateException e) {
                // timeouts are left at their defaults
            }

            HttpGet httpget = new HttpGet("https://" + this.url);
            HttpResponse response = client.execute(httpget);

            // Any status other than exactly 200, including other 2xx codes, is reported as a
            // failed ping.
            if (response.getStatusLine().getStatusCode() != 200) {
                throw new IOException("ping rejected by server, which returned http status " +
                        response.getStatusLine().getStatusCode());
            }
        } finally {
            // Runs whether or not setProxy changed the Kerberos environment; shutting down the
            // connection manager releases the GET's connection.
            krb5.restoreKrb5ProxyEnv();
            client.getConnectionManager().shutdown();
        }
    }

    /**
     * Cancel an upload that has already started. The thread blocked in the upload method
     * gets an UploadCancelledException.
     */
    public void cancel()
    {
        // The flag is set first, so a cancel that arrives before the entity exists is still seen
        // by upload's check before execute. The lock keeps upload from swapping mpEntity while its
        // cancel() runs.
        cancelled = true;
        synchronized (mpEntityLock) {
            if (mpEntity != null) {
                mpEntity.cancel();
            }
        }
    }

    public void addProgressListener(UploadProgressListener listener)
    {
        listeners.add(listener);
    }

    public void removeProgressListener(UploadProgressListener listener)
    {
        listeners.remove(listener);
    }

    /**
     * Builds a fresh client for each upload; the caller must shut down its connection manager and
     * restore the Kerberos environment.
     */
    private HttpClient makeClient() throws NoSuchAlgorithmException, KeyManagementException
    {
        DefaultHttpClient httpclient = new DefaultHttpClient();
        Scheme sch;
        // When the trust store is disabled, use the socket factory from SecureSocketFactory.
        if (Boolean.valueOf(Constants.get("pelvemex.ssl.truststore.disable"))) {
            // Boolean.valueOf is true only for "true", ignoring case, so a missing setting selects
            // the branch below.
            sch = new Scheme("https", SecureSocketFactory.getSocketFactory(), 443);
        } else {
            SSLContext sslcontext = SSLContext.getInstance(SecureSocketFactory.CLIENT_HTTPS_PROTOCOL);
            // Null key and trust managers make the context use the JVM's default key material and
            // trust store.
            sslcontext.init(null, null, new SecureRandom());
            SocketFactory ssf = new SSLSocketFactory(sslcontext);
            sch = new Scheme("https", ssf, 443);
        }
        httpclient.getConnectionManager().getSchemeRegistry().register(sch);

        HttpParams params = httpclient.getParams();
        // Expect: 100-continue lets the server refuse the request before the file body is
        // streamed.
        params.setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, true);
        // Falls back to 60000 ms for connecting and 120000 ms between socket reads.
        HttpConnectionParams.setConnectionTimeout(params, Constants.getAsInt("tps.timeout.connection", 60000));
        HttpConnectionParams.setSoTimeout(params, Constants.getAsInt("tps.timeout.socket", 120000));
        // Zero retries and no resending of requests already sent, so a failed POST is never sent a
        // second time.
        DefaultHttpRequestRetryHandler retryHandler = new DefaultHttpRequestRetryHandler(0, false);
        httpclient.setHttpRequestRetryHandler(retryHandler);
        // log the actual settings, not the defaults
        Log.log(Log.Message.TPS_UPLOAD_HTTP_CONFIG,
                HttpConnectionParams.getSoTimeout(params), HttpConnectionParams.getConnectionTimeout(params),
                retryHandler.getRetryCount());

        // May be null; setProxy then leaves the client on a direct route.
        ReportCreator.PhoneHomeProxy proxySetting = ReportCreator.getPhoneHomeProxy();
        setProxy(proxySetting, httpclient);

        return httpclient;
    }

    private void setProxy(ReportCreator.PhoneHomeProxy proxy, DefaultHttpClient httpclient)
    {
        // With a user name, this also changes the Kerberos proxy environment, which callers must
        // undo with restoreKrb5ProxyEnv.
        if (proxy != null) {
            Log.log(Log.Message.TPS_USING_PROXY, proxy.host, proxy.port);
            HttpHost proxyServer = new HttpHost(proxy.host, proxy.port);
            httpclient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxyServer);
            if (!StringUtils.isBlank(proxy.username)) {
                krb5.setKrb5ProxyEnv(proxy.username, proxy.password, proxy.host, proxy.hostRealm);

                AuthdUserInfo userInfo = AuthdUserInfo.parsingUserName(proxy.username);
                // The workstation argument is empty; the domain and user come from the backslash
                // split in parsingUserName.
                Credentials creds = new NTCredentials(userInfo.getUsername(), proxy.password, "", userInfo.getDomain());
                AuthScope authScope = new AuthScope(proxy.host, proxy.port);
                httpclient.getCredentialsProvider().setCredentials(authScope, creds);
            }
        }
    }

    /**
     * Do the upload to phone home server. This method is synchronous and will block until upload is done or fails.
     * See UploadProgressListener for progress callbacks.
     *
     * @param file  the report file to be uploaded.
     * @throws UploadCouldNotStartException
     * @throws UploadCancelledException
     */
    public synchronized void upload(File file) throws UploadCouldNotStartException, UploadCancelledException, UploadDidNotFinishException
    {
        // Synchronized, so only one upload per client runs at a time. cancel() does not take this
        // monitor and can run while an upload is in progress.
        HttpClient httpclient = null;
        try {
            httpclient = makeClient();
        } catch (NoSuchAlgorithmException e) {
            Log.handleUnexpected(e);
            throw new UploadCouldNotStartException("Problem setting SSL Context on HTTP client, unknown algorithm", e);
        } catch (KeyManagementException e) {
            Log.handleUnexpected(e);
            throw new UploadCouldNotStartException("Problem with default key manager", e);
        }

        HttpPost httppost = new HttpPost("https://" + url);

        String serialNumber;
        try {
            serialNumber = Platform.get().getSystemSerialNumber();
        } catch (ExecFailedException e) {
            // A serial number lookup failure does not stop the upload; this placeholder is sent in
            // both the header and the serial part.
            serialNumber = "ERROR_Could_not_get_serial";
        }

        ReportType reportType = ReportType.guessTypeFromFilename(file.getName());
        // Type and reason come only from the file name; if either is missing, the upload stops
        // before any network traffic.
        if (reportType == null) {
            // Needed because makeClient has already called setProxy, which may have set the
            // Kerberos environment.
            krb5.restoreKrb5ProxyEnv();
            throw new UploadCouldNotStartException("No report type specified in filename: " + file.getName());
        }

        ReportReason reportReason = ReportReason.guessReasonFromFilename(file.getName());
        if (reportReason == null) {
            krb5.restoreKrb5ProxyEnv();
            throw new UploadCouldNotStartException("No report reason specified in filename: " + file.getName());
        }

        // Header values are sent Base64url-encoded.
        httppost.setHeader("X-Pelvemex-SerialNumber", Base64.encodeBase64URLSafeString(serialNumber.getBytes(Charset.forName("UTF-8"))));
        // encodeBase64URLSafeString omits padding; for example, a serial of "AB12" is sent as
        // "QUIxMg".
        httppost.setHeader("X-Pelvemex-ReportType", Base64.encodeBase64URLSafeString(reportType.toString().getBytes(Charset.forName("UTF-8"))));
        httppost.setHeader("X-Pelvemex-Reason", Base64.encodeBase64URLSafeString(reportReason.toString().getBytes(Charset.forName("UTF-8"))));

        /* Make a multipart entity with a progress wrapper so we can report on the progress */
        ContentBody cbFile = new FileBody(file, "binary/octet-stream");
        ContentBody cbMD5 = null;
        ContentBody cbSerial = null;
        try {
            // The MD5 is computed over the whole file before the upload starts; a read failure
            // here ends the call as UploadCouldNotStartException.
            cbMD5 = new StringBody(Util.calculateMD5(file), Charset.forName("UTF-8"));
            cbSerial = new StringBody(serialNumber, Charset.forName("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            Log.handleUnexpected(e);
            krb5.restoreKrb5ProxyEnv();
            throw new UploadCouldNotStartException("UTF-8 not supported by JVM", e);
        } catch (IOException e) {
            krb5.restoreKrb5ProxyEnv();
            throw new UploadCouldNotStartException("Problem calculating MD5 on file '" + file.getAbsolutePath() + "': " + e.getMessage(), e);
        }

        synchronized (mpEntityLock) {
            // Created under the lock so that cancel() either sees this entity or runs before it
            // exists and is caught by the flag check below.
            mpEntity = new AwesomeMultipartEntity(progressListener);
        }

        // Parts are added as serial, md5, then file, so the file bytes come last in the body.
        mpEntity.addPart("serial", cbSerial);
        mpEntity.addPart("md5", cbMD5);
        mpEntity.addPart("file", cbFile);
        httppost.setEntity(mpEntity);

        // Catches a cancel that arrived before execute. A cancel after this point goes through
        // mpEntity.cancel() and surfaces in the IOException handlers.
        if(cancelled) {
            cancelled = false;
            synchronized (mpEntityLock) {
                mpEntity = null;
            }
            krb5.restoreKrb5ProxyEnv();
            throw new UploadCancelledException();
        }

        try {
            // uploadEnded is called after a response or in each catch below, so listeners see a
            // start and an end for each request sent.
            progressListener.uploadStarting();
            HttpResponse response = httpclient.execute(httppost);
            progressListener.uploadEnded();

            if (response.getStatusLine().getStatusCode() != 200) {
                // A 404 or 503 gives UploadCouldNotStartException; only codes of 700 and above,
                // outside standard HTTP, give UploadDidNotFinishException.
                if (response.getStatusLine().getStatusCode() < 700) {
                    throw new UploadCouldNotStartException(response.getStatusLine().toString());
                } else {
                    throw new UploadDidNotFinishException("Server responded with: " + response.getStatusLine().toString());
                }
            }
        } catch (ClientProtocolException e) {
            // ClientProtocolException is an IOException subclass, so it must be caught before the
            // general IOException handler.
            progressListener.uploadEnded();
            throw new UploadCouldNotStartException(e.getMessage(), e);
        } catch (HttpHostConnectException e) {
            progressListener.uploadEnded();
            // HttpHostConnectException is also an IOException; the flag separates a cancel during
            // connect from a real connection failure.
            if(cancelled) {
                cancelled = false;
                throw new UploadCancelledException();
            } else {
                // couldn't connect to the server
                throw new UploadCouldNotStartException(e.getMessage(), e);
            }
        } catch (IOException e) {
            // The connection was dropped or the upload was cancelled.
            progressListener.uploadEnded();
            // A cancelled entity aborts the transfer with an IOException; without the flag, this
            // would look like a dropped connection.
            if(cancelled) {
                cancelled =  false;
                throw new UploadCancelledException();
            }
            throw new UploadDidNotFinishException(e.toString(), e);
        } finally {
            // Clearing the entity keeps a later cancel() from touching a finished request; the
            // client is shut down because makeClient creates one per call.
            synchronized (mpEntityLock) {
                mpEntity = null;
            }
            krb5.restoreKrb5ProxyEnv();
            httpclient.getConnectionManager().shutdown();
        }

        return;
    }

    /**
     * These extend Throwable directly, so a catch of Exception does not intercept them. They are
     * inner classes, so each is created with an enclosing UploadClient.
     */
    public class UploadCancelledException extends Throwable {}

    public class UploadCouldNotStartException extends Throwable
    {
        public UploadCouldNotStartException(String message, Throwable cause)
        {
            super(message, cause);
        }
        public UploadCouldNotStartException(String message)
        {
            super(message);
        }
    }

    public class UploadDidNotFinishException extends Throwable
    {
        public UploadDidNotFinishException(String message, Throwable cause)
        {
            super(message, cause);
        }
        public UploadDidNotFinishException(String message)
        {
            super(message);
        }
    }
}
