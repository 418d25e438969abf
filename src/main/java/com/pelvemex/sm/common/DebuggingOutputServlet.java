package com.pelvemex.sm.common;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Debugging aid utility servlet for debugging code and views.
 *
 */
public class DebuggingOutputServlet extends HttpServlet {
    /**
     * Filled once in the static block and only read afterwards, so concurrent requests share it
     * without locking. Keys are path prefixes that start with "/".
     */
    private static HashMap<String, DebugHandler> handlers;
    static {
        handlers = new HashMap<>();
        handlers.put("/graph/text/workingSet", new WorkingSetText());
        handlers.put("/graph/text/ioActivity", new IoActivityText());
    }

    static class WorkingSetText extends DebugHandler {
        @Override
        public void handle(String vm, PrintWriter out, HttpServletResponse response) throws Exception {
            // An empty vm means the request path matched the handler key exactly, with nothing
            // after it.
            if (vm.equals("")) {
                out.println("ERROR: No VM name specified.\n\n");
                return;
            }
        }

        @Override
        public String getArguments() {
            return "<vm_name>";
        }
    }

    static class IoActivityText extends DebugHandler {
        @Override
        public void handle(String vm, PrintWriter out, HttpServletResponse response) throws Exception {
            if (vm.equals("")) {
                out.println("ERROR: No VM name specified.\n\n");
                return;
            }
        }

        @Override
        public String getArguments() {
            return "<vm_name>";
        }
    }

    @Override
    protected void doGet(HttpServletRequest req,
            HttpServletResponse resp) throws ServletException, IOException {
        resp.setContentType("text/plain");
        PrintWriter out = resp.getWriter();
        try {
            String path = req.getPathInfo();
            if (path == null || path.equals("")) {
                printError(out);
                return;
            }
            DebugHandler h = null;
            // Trailing path segments are stripped one at a time until a prefix matches a handler
            // key. For example, "/graph/text/workingSet/vm1" fails as a whole, then
            // "/graph/text/workingSet" matches.
            String remainingPath = path;
            do {
                // See if we can find an exact match in the hash map.
                h = handlers.get(remainingPath);
                if (h != null) break;
                // We didn't find one. See if it's a path to a future resource, in which case
                // some of the path is arguments to the handler.
                int lastSlash = remainingPath.lastIndexOf('/');
                // Stops at "/" or when no slash remains. A one-segment path like "/x" shrinks to
                // "", which matches nothing and then breaks here.
                if (lastSlash == -1 || remainingPath.equals("/")) break;
                remainingPath = remainingPath.substring(0, lastSlash);
            } while (remainingPath != null);
            if (h == null) {
                printError(out);
                return;
            }
            resp.setContentType(h.getResponseType());
            // remainingPath is always a prefix of path, so this is the stripped suffix. In the
            // example above, args becomes "vm1" once the slash is dropped.
            String args = path.substring(remainingPath.length());
            if (args.startsWith("/")) args = args.substring(1);
            h.handle(args, out, resp);
        } catch (Exception e) {
            // Has no effect if the handler's output has already committed the response.
            resp.setContentType("text/plain");
            out.println("ERROR: There was an exception while processing your debug request.\n\n");
            e.printStackTrace(out);
        }
    }


    /**
     * Keys are sorted so the usage list comes out in a stable order. Each line shows the handler's
     * argument placeholder.
     */
    private static void printError(PrintWriter out) {
        out.println("ERROR: Debug request not understood. Paths currently supported are:\n");
        ArrayList<String> keys = new ArrayList<>(handlers.keySet());
        Collections.sort(keys);
        for (String k: keys) {
            out.println("/debug" + k + "/" + handlers.get(k).getArguments());
        }
    }

    /**
     * Handlers may override getResponseType. doGet applies it before calling handle.
     */
    static abstract class DebugHandler {
        /** The args are the parts of the remaining resource path after the first
         * part that matched the handler's URL's. This may be expected get handled by the
         * handler, so that in one part it might specify an operation type and then a
         * file or VM ID or something. */
        public abstract void handle(String args, PrintWriter out, HttpServletResponse response) throws Exception;
        /** Returns a string describing any arguments the handler expects */
        public abstract String getArguments();
        public String getResponseType() {
            return "text/plain";
        }
    }

    @Override
    protected void doPost(HttpServletRequest req,
                          HttpServletResponse resp) throws ServletException, IOException {
    }
}
