/*
 * Serves a plain-text health report for GET requests: the first line is the uppercase OK status
 * when the notification query returns nothing and "NG" otherwise, followed by the count and each
 * notification's timestamp and message, newest first. If anything throws, the reply is "NG" with
 * an error note and the stack trace; POST requests produce an empty reply.
 */
package com.pelvemex;

import com.pelvemex.api.sorting.comparator.BaseComparator;
import com.pelvemex.db.Notification;
import com.pelvemex.db.transactions.GetNotifications;
import com.pelvemex.platform.dataTransfer.IdValueSo;
import com.pelvemex.util.Util;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Returns status information as plain text while ignoring all POST requests.
 */
public class StatusServlet extends HttpServlet {
   @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // ignore
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        response.setContentType("text/plain");
        PrintWriter out = response.getWriter();

        try {
        		// Orders the query by creation time descending, so the newest notification is
        		// printed first.
        		List<IdValueSo> orderByList = new ArrayList<IdValueSo>();
        		IdValueSo sortField = new IdValueSo();
        	    sortField.id = Util.CREATION_TIME_FIELD;
        	    sortField.n = BaseComparator.Sort.DESC.name();
        	    orderByList.add(sortField);

        	    List<com.pelvemex.db.Notification> notifications = new GetNotifications(false, "n", false, "a",orderByList).execute();

            // Any non-zero count, even a single notification, turns the status line into "NG".
            int count = notifications.size();

            // The first line is the overall status, "NG" or the uppercase OK status
            out.println(count == 0 ? Util.UPPERCASE_OK_STATUS : "NG");

            out.println("\n\nNumber of unread alerts: " +  count + "\n\n");
            for (Notification notification : notifications) {
                out.println(notification.getNotifiedTimestamp(true) + ": " + notification.getMessage());
            }
        } catch(Exception e) {
            response.setContentType("text/plain");
            out.println("NG\n\n");
            out.println("There was an exception while processing your status request.\n\n");
            // The stack trace is written into the response body rather than to a log.
            e.printStackTrace(out);
        }
    }
}
