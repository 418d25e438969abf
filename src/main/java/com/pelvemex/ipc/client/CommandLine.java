/*
 * Runs one remote service method chosen on the command line by reflection. A subclass supplies a
 * factory and fills clients. doMain then points the factory at the host in args[0], builds the
 * clients, finds the method, turns the remaining strings into typed arguments, invokes it and
 * prints the result. With fewer than three arguments it prints every client's declared methods
 * instead and exits with status 1.
 */
package com.pelvemex.ipc.client;

import com.pelvemex.ipc.generated.SnapshotFilter;
import com.pelvemex.ipc.generated.SnapshotFilterKind;
import com.pelvemex.ipc.generated.VirtualDisk;
import com.pelvemex.ipc.generated.VirtualMachine;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import org.apache.log4j.BasicConfigurator;

/** This abstraction serves as a base class for both the Realstore and UI command line clients. */
public abstract class CommandLine {
    /**
     * Exit status for bad input: too few arguments, an unknown service or method, or an unhandled
     * parameter type.
     */
    int ERROR_INPUT = 1;
    /**
     * Exit status when the invoked method throws, or when any other Throwable escapes doMain.
     */
    int ERROR_OPERATION = 2;

    /**
     * Filled by makeClients and walked in index order, so for two clients with the same simple
     * name the lower index wins.
     */
    protected Object[] clients;

    static {
        System.setProperty("ha.peer.hostname", "localhost");

        // Get default log4j appenders if not configured explicitly
        if (System.getProperty("log4j.configuration") == null) {
            // Adds a console appender to the log4j root logger, but only when no
            // log4j.configuration property was given, so an explicit configuration is left alone.
            BasicConfigurator.configure();
        }
    }

    /**
     * Entry point for the Realstore command line interface for Thrift service methods.
     */
    public static class Realstore extends CommandLine {
        @Override
        protected ThriftServiceFactory getServiceFactory() {
            return ServiceFactory.getInstance();
        }

        @Override
        protected void makeClients() {
            clients = new Object[4];
            clients[0] = ServiceFactory.getPerformanceService();
            clients[1] = ServiceFactory.getSystemConfigurationService();
            clients[2] = ServiceFactory.getRealstorePhoneHomeService();
            clients[3] = ServiceFactory.getSnapshotService();
        }

        public static void main(String[] args) {
            CommandLine.Realstore cmdLineClient = new CommandLine.Realstore();
            cmdLineClient.doMain(args);
            System.exit(0);
        }
    }

    /**
     * Entry point for the UI command line interface for Thrift service methods.
     */
    public static class Ui extends CommandLine {
        @Override
        protected ThriftServiceFactory getServiceFactory() {
            return UiServiceFactory.getInstance();
        }

        @Override
        protected void makeClients() {
            clients = new Object[2];
            clients[0] = UiServiceFactory.getUiPhoneHomeService();
            clients[1] = UiServiceFactory.getSystemManagementService();
        }

        public static void main(String[] args) {
            CommandLine.Ui cmdLineClient = new CommandLine.Ui();
            cmdLineClient.doMain(args);
            System.exit(0);
        }
    }

    protected abstract void makeClients();
    protected abstract ThriftServiceFactory getServiceFactory();

    /**
     * Display list of service methods
     */
    @SuppressWarnings("rawtypes")
    private static void printMenu(Class cls) {
        // Prints one line per declared method, with each parameter's simple type in angle
        // brackets: foo(String, long) prints as "   foo <String> <long>". Inherited methods are
        // left out, and the order is not fixed.
        System.out.println("---------------------------------------");
        System.out.println(cls.getSimpleName());
        System.out.println("---------------------------------------");

        Method methlist[] = cls.getDeclaredMethods();
        for (int i=0; i < methlist.length; i++) {
            Method m = methlist[i];
            System.out.print("   " + m.getName());

            Class pvec[] = m.getParameterTypes();
            for (int j=0; j < pvec.length; j++) {
                System.out.print(" <" + pvec[j].getSimpleName() + ">");
            }
            System.out.println();
        }
        System.out.println();
    }

    private static class InvocationHelper {
        public Method method;
        public Object instance;
    }

    /**
     * Matches serviceName to a client's class simple name ignoring case, so "snapshotservice"
     * finds SnapshotService, then matches functionName exactly. A name match without the method
     * moves on to the next client, and null means no client had both.
     */
    private InvocationHelper findMethod(String serviceName, String functionName) {
        for (Object o : clients) {
            if (o.getClass().getSimpleName().equalsIgnoreCase(serviceName)) {
                Method m = getMethod(o.getClass(), functionName);
                if (m != null) {
                    InvocationHelper h = new InvocationHelper();
                    h.method = m;
                    h.instance = o;
                    return h;
                }
            }
        }
        return null;
    }

    /**
     * Retrieve reference to given method name
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static Method getMethod(Class cls, String name) {
        // Takes the first declared method with that exact name, ignoring parameter types, so among
        // overloads the pick depends on an unfixed order.
        Method methlist[] = cls.getDeclaredMethods();
        for (Method m : methlist) {
            if (m.getName().equals(name)) {
                return m;
            }
        }
        return null;
    }

    /**
     * Parse command-line arguments and attempt to run requested method in the Thrift service.
     */
    @SuppressWarnings("rawtypes")
    protected void doMain(String[] args) {
        try {
            if (args.length < 3) {
                System.out.println("Arguments: thrift_hostname service_name function_name [arg1 arg2 ...]");
                System.out.println("Supported services and functions shown below.\n\n");

                makeClients();
                for (Object o : clients) {
                    printMenu(o.getClass());
                }

                System.exit(ERROR_INPUT);
                return;
            }

            // The factory gets the host before makeClients fetches the service objects; the menu
            // path above never sets it.
            getServiceFactory().setHost(args[0]);

            makeClients();

            InvocationHelper h = findMethod(args[1], args[2]);
            if (h == null) {
                System.err.println("Couldn't find service and/or method: " + args[1] + ", " + args[2]);
                System.exit(ERROR_INPUT);
                return;
            }

            // Build list of arguments for the method being called
            Class pvec[] = h.method.getParameterTypes();
            Object[] arglist = new Object[pvec.length];
            for (int i=0; i < pvec.length; i++) {
                Class paramType = pvec[i];
                // Parameter i reads args[i+3], so it needs args.length of at least i+4. A
                // two-parameter method needs five arguments, and with four the check fails at i=1.
                // Extra arguments are ignored.
                if (args.length < i+4) {
                    System.err.println("Not enough arguments for " + h.method.getName() + " (requires " + h.method.getParameterTypes().length + " arguments)");
                    System.exit(ERROR_INPUT);
                    return;
                }

                // Types match by simple name only, so a VirtualMachine class from any package
                // takes this branch.
                if (paramType.getSimpleName().equals("VirtualMachine")) {
                    arglist[i] = new VirtualMachine(args[i+3]);
                }
                else if (paramType.getSimpleName().equals("VirtualDisk")) {
                    arglist[i] = new VirtualDisk(args[i+3], "XXX");
                    System.err.println("Couldn't handle parameter type: virtualDisk now takes two parameters" + paramType);
                    System.exit(ERROR_INPUT);
                }
                else if (paramType.getSimpleName().equals("int")) {
                    // Non-numeric text here, or in the long and short branches, throws
                    // NumberFormatException, which the Throwable handler turns into a stack trace
                    // and status 2.
                    arglist[i] = new Integer(args[i+3]);
                }
                else if (paramType.getSimpleName().equals("long")) {
                    arglist[i] = new Long(args[i+3]);
                }
                else if (paramType.getSimpleName().equals("boolean")) {
                    // Yields true only for "true" in any case; any other text becomes false
                    // without an error.
                    arglist[i] = new Boolean(args[i+3]);
                }
                else if (paramType.getSimpleName().equals("short")) {
                    arglist[i] = new Short(args[i+3]);
                }
                else if (paramType.getSimpleName().equals("String")) {
                    arglist[i] = new String(args[i+3]);
                }
                else if (paramType.getSimpleName().equals("SnapshotFilter")) {
                    // Reads no argument and always asks for all snapshots, yet the length check
                    // above still requires a placeholder in this position.
                    SnapshotFilter f = new SnapshotFilter();
                    f.filterKind = SnapshotFilterKind.RETURN_ALL_SNAPSHOTS;
                    arglist[i] = f;
                }
                else {
                    System.err.println("Couldn't handle parameter type: " + paramType);
                    System.exit(ERROR_INPUT);
                }
            }

            // Execute method requested
            Object retobj = h.method.invoke(h.instance, arglist);

            // Print return value
            if (h.method.getReturnType().toString().equals("void")) {
                // Void is detected from the return type, since invoke returns null both for void
                // methods and for a null result.
                System.out.println("[void return type]");
            }
            else if (retobj instanceof List) {
                for (Object o : ((List) retobj).toArray()) {
                    System.out.println(o);
                }
            }
            else {
                // A null result from a non-void method prints as the text null.
                System.out.println(retobj);
            }
        }
        catch (InvocationTargetException ite) {
            // The wrapped exception is the one the service method threw. Its message is shown when
            // present; otherwise its toString, which adds the class name.
            String msg = ite.getTargetException().toString();
            if (ite.getTargetException().getMessage() != null) {
                msg = ite.getTargetException().getMessage();
            }

            System.err.println(msg);
            System.exit(ERROR_OPERATION);
        }
        catch (Throwable e) {
            e.printStackTrace();
            System.exit(ERROR_OPERATION);
        }
    }
}
