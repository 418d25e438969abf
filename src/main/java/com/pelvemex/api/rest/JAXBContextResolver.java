/*
 * Supplies Jersey with one natural-notation JSON JAXB context that covers every class named in the
 * jaxb.index resource of each supported API version's DTO package. The class list and the context
 * are built once in the constructor. getContext then returns that context only for a listed class,
 * and null for any other type, including subclasses of listed ones.
 */
package com.pelvemex.api.rest;

import com.google.inject.Singleton;
import com.sun.jersey.api.json.JSONConfiguration;
import com.sun.jersey.api.json.JSONJAXBContext;
import com.pelvemex.api.rest.v.dto.domain.RestApi;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.Provider;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

/**
 * This class returns the JAXB Context.
 */
@Provider
@Singleton
public class JAXBContextResolver implements ContextResolver<JAXBContext>
{
    private static final String JAXB_INDEX_FILE_NAME = "jaxb.index";

    private JAXBContext context;
    private Class<?>[] types;

    public JAXBContextResolver() throws Exception
    {
        // readClasses runs here and again inside createJsonContext, so the index resources are
        // read twice; both passes read the same resources, which keeps types in step with the
        // classes the context was built from.
        this.types = readClasses();
        this.context = createJsonContext();
    }

    @Override
    public JAXBContext getContext(Class<?> objectType)
    {
        for (Class<?> type : types)
        {
            if (type == objectType)
            {
                return context;
            }
        }
        return null;
    }

    public static JSONJAXBContext createJsonContext() throws JAXBException
    {
        return new JSONJAXBContext(
                JSONConfiguration.natural().build(),
                readClasses()
                );
    }

    private static void addClasses(List<Class<?>> result, String pkg_name) throws IOException, ClassNotFoundException {
        // Turns a package name into an absolute resource path: "a.b.dto" becomes ".a.b.dto." and
        // then "/a/b/dto/jaxb.index". The leading slash makes getResourceAsStream resolve from the
        // classpath root rather than from this class's package.
        final String folderName = '.' + pkg_name + '.';
        String jaxbIndex = folderName.replace('.', '/') + JAXB_INDEX_FILE_NAME;
        final InputStream is = JAXBContextResolver.class.getResourceAsStream(jaxbIndex);
        // A package without an index resource is skipped without any message.
        if (is != null) {
            BufferedReader in = new BufferedReader(new InputStreamReader(is));
            try {

            String aClassName = null;
            Class<?> aClass = null;

            boolean done = false;
            while (!done) {
                // Each line is a class name relative to the package. A name that fails to load
                // throws ClassNotFoundException, which ends readClasses early.
                aClassName = in.readLine();
                if (aClassName != null) {
                    aClass  = Class.forName( pkg_name + '.' + aClassName );
                    result.add(aClass);
                } else {
                    done = true;
                }
            }
            } finally {
                in.close();
            }
        }
    }

    private static Class<?>[] readClasses()
    {
        ArrayList<Class<?>> result = new ArrayList<Class<?>>();

        // Any exception stops the loop over the remaining versions, so the returned array holds
        // only the classes gathered up to that point.
        try {
            for (RestApi.Version v : new RestApi().getSupportedVersions()) {
                addClasses(result, v.getDtoPkgName());
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return result.toArray(new Class<?>[0]);
    }
}
