/*
 * Static helpers shared by the tags. They look up typed attributes stored under fixed names, parse
 * boolean and scope attribute strings, and split escape-delimited strings. They also turn
 * exceptions into JspTagException: the platform's authorization, resource, lock and authentication
 * exceptions get specific subclasses, and anything else gets a chained wrapper. Localized messages
 * come from Messages and are formatted with the request locale, so these builders need a page
 * context that has a request.
 */
package com.brimeria.client.taglib;

import com.brimeria.client.IItem;
import com.brimeria.client.IType;
import com.brimeria.client.Mediasurface;
import com.brimeria.datatypes.SecurityContextHandle;
import com.brimeria.general.AuthenticationException;
import com.brimeria.general.AuthorizationException;
import com.brimeria.general.LockException;
import com.brimeria.general.ResourceException;

import java.util.Enumeration;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.PageContext;

public abstract class MaeUtils {
    /**
     * Lets any Throwable be thrown as a JspTagException, with its message and root cause taken
     * from the wrapped exception. The anonymous subclasses below replace getMessage with a
     * localized text.
     */
    private static class ChainedJspTagException extends JspTagException implements IChainedException {
        private final Throwable m_exc;

        public ChainedJspTagException(Throwable exc) {
            m_exc = exc;
        }

        public String getMessage() {
            return m_exc.getMessage();
        }

        public Throwable getRootCause() {
            return m_exc;
        }
    }

    public static final Object m_mediasurfaceApplicationLock = new Object();
    private static final Object[] EMPTY_OBJECT_ARRAY = new Object[0];

    // attributes defined by the MediaSurface Tag Library
    static final String NAME  = "name";
    static final String ID    = "id";
    static final String SCOPE = "scope";


    public static final String MEDIASURFACE_NAME    = "ms";
    /**
     * sourceToApiScope reuses SECURITY_SCOPE and MEDIASURFACE_SCOPE for "session" and
     * "application", so changing them changes that mapping too.
     */
    public static final int MEDIASURFACE_SCOPE     = PageContext.APPLICATION_SCOPE;
    public static final String SECURITY_NAME      = "ctx";
    public static final int SECURITY_SCOPE       = PageContext.SESSION_SCOPE;
    public static final String ITEM_NAME          = "requestItem";
    /**
     * The request item and type are read from request scope only, whereas the Mediasurface and
     * security lookups search every scope.
     */
    private static final int ITEM_SCOPE          = PageContext.REQUEST_SCOPE;
    public static final String TYPE_NAME          = "requestType";
    private static final int TYPE_SCOPE          = PageContext.REQUEST_SCOPE;
    public static final String GROUP_NAME         = "requestGroup";
    public static final String VIEW_NAME          = "requestView";
    public static final String VERSION_NAME        = "requestVersion";
    public static final String ITEMID_NAME        = "requestItemID";
    public static final String TYPEID_NAME        = "requestTypeID";

    private MaeUtils() {}

    /**
     * These are parallel arrays: listAttributes uses one index into both, so they must keep the
     * same length and order.
     */
    static final String[] SCOPES   = { "page",      "request",        "session",      "application"       };
    static final int[] SCOPE_IDS   = { PageContext.PAGE_SCOPE, PageContext.REQUEST_SCOPE, PageContext.SESSION_SCOPE, PageContext.APPLICATION_SCOPE };

    public static Mediasurface getMediasurface(PageContext pageContext) {
        // findAttribute returns the first match across page, request, session and application
        // scope. A missing or wrongly typed attribute yields null, not an exception.
        Object obj = pageContext.findAttribute(MEDIASURFACE_NAME);
        return (obj instanceof Mediasurface) ? (Mediasurface)obj : null;
    }

    public static SecurityContextHandle getSecurityContextHandle(PageContext pageContext) {
        Object obj = pageContext.findAttribute(SECURITY_NAME);
        return (obj instanceof SecurityContextHandle) ? (SecurityContextHandle)obj : null;
    }

    static IItem getRequestItem(PageContext pageContext) {
        Object obj = pageContext.getAttribute(ITEM_NAME, ITEM_SCOPE);
        return (obj instanceof IItem) ? (IItem)obj : null;
    }

    static IType getRequestType(PageContext pageContext) {
        Object obj = pageContext.getAttribute(TYPE_NAME, TYPE_SCOPE);
        return (obj instanceof IType) ? (IType)obj : null;
    }

    /**
     * Here a missing or wrongly typed attribute is an error, and absence throws too because
     * isInstance(null) is false. The error key is the message key and the attribute name is its
     * only argument {0}.
     */
    static Object findAttribute(PageContext pageContext, String name, Class type, String error) throws JspTagException {
        Object object = pageContext.findAttribute(name);
        if (type.isInstance(object)) return object;
        throw createJspTagException(pageContext, error, name);
    }

    static boolean jspBooleanValueOf(String value, PageContext pageContext, String paramName) throws JspTagException {
        // A null value counts as false. Matching ignores case under the US locale, so "Yes" and
        // "ON" give true. Any other word, such as "1", throws with the parameter name as {0} and
        // the raw value as {1}.
        if (value == null) return false;
        String lower =  value.toLowerCase(Locale.US);
        if ("true".equals(lower) || "on".equals(lower) || "yes".equals(lower)) return true;
        if ("false".equals(lower) || "off".equals(lower) || "no".equals(lower)) return false;
        throw createJspTagException(pageContext, "parameterNotBoolean_param_value",
                                   new Object[] { paramName, value });
    }

    static int sourceToApiScope(String scope) {
        // The comparison is case-sensitive, so "Session" falls through to sourceToApiScopeNested,
        // which throws for it and for null.
        if ("session".equals(scope)) return SECURITY_SCOPE;
        if ("application".equals(scope)) return MEDIASURFACE_SCOPE;
        return sourceToApiScopeNested(scope);
    }

    /**
     * Maps the "page" and "request" scopes; any other value is rejected.
     */
    static int sourceToApiScopeNested(String scope) {
        if ("page".equals(scope)) return PageContext.PAGE_SCOPE;
        if ("request".equals(scope)) return PageContext.REQUEST_SCOPE;
        throw new IllegalArgumentException("Unknown scope \"" + scope + "\".");
    }


    public static JspTagException asJspTagException(final PageContext pageContext, Throwable src, final String key) {
        // The locale is fixed here, but the message is formatted on each getMessage call. Known
        // platform exceptions get a specific exception whose message is built at once. Anything
        // else is wrapped so that {0} in the pattern is the source's localized message.
        Locale locale = pageContext.getRequest().getLocale();
        JspTagException newExc = findSpecificJspTagException(locale, src, key, EMPTY_OBJECT_ARRAY);
        if (newExc == null) {
            newExc = new ChainedJspTagException(src) {
                public String getMessage() {
                    return Messages.getMessage(key, locale).format(new Object[] { src.getLocalizedMessage() });
                }
            };
        }
        return newExc;
    }


    /**
     * Without a page context there is no locale or key. Specific exceptions are built from the
     * source alone, and the generic wrapper reports the source's own message.
     */
    public static JspTagException asJspTagException(Throwable src) {
        JspTagException newExc = findSpecificJspTagException(null, src, null, null);
        if (newExc == null) {
            newExc = new ChainedJspTagException(src);
        }
        return newExc;
    }

    /**
     * Caller arguments follow the source message: with args {"a","b"}, the pattern sees {0} as the
     * source message, {1} as "a" and {2} as "b".
     */
    public static JspTagException asJspTagException(final PageContext pageContext, Throwable src, final String key, final Object[] args) {
        Locale locale = pageContext.getRequest().getLocale();
        JspTagException newExc = findSpecificJspTagException(locale, src, key, args);
        if (newExc == null) {
            newExc = new ChainedJspTagException(src) {
                public String getMessage() {
                    int userNum = args.length;
                    Object[] allArgs = new Object[1+userNum];

                    allArgs[0] = src.getLocalizedMessage();
                    for (int ct=0; ct < userNum; ct++) {
                        allArgs[1+ct] = args[ct];
                    }

                    return Messages.getMessage(key, locale).format(allArgs);
                }
            };
        }
        return newExc;
    }

    private static JspTagException findSpecificJspTagException(Locale locale, Throwable src, String key, Object[] args) {
        // The first instanceof match in this order wins, and no match returns null, so callers
        // fall back to ChainedJspTagException. A null locale or key keeps the source's own
        // message.
        if (src instanceof AuthorizationException) {
            if (locale == null || key == null) {
                return new JspTagAuthorizationException((AuthorizationException)src);
            }
            else {
                return new JspTagAuthorizationException((AuthorizationException)src, Messages.getMessage(key, locale).format(processArguments(src, args)));
            }
        }
        else
        if (src instanceof ResourceException) {
            if (locale == null || key == null) {
                return new JspTagResourceException((ResourceException)src);
            }
            else {
                return new JspTagResourceException((ResourceException)src, Messages.getMessage(key, locale).format(processArguments(src, args)));
            }
        }
        else
        if (src instanceof LockException) {
            if (locale == null || key == null) {
                return new JspTagLockException((LockException)src);
            }
            else {
                return new JspTagLockException((LockException)src, Messages.getMessage(key, locale).format(processArguments(src, args)));
            }
        }
        else
        if (src instanceof AuthenticationException) {
            if (locale == null || key == null) {
                return new JspTagAuthenticationException((AuthenticationException)src);
            }
            else {
                return new JspTagAuthenticationException((AuthenticationException)src, Messages.getMessage(key, locale).format(processArguments(src, args)));
            }
        }

        return null;
    }

    /**
     * Puts the source's localized message first, so patterns always address it as {0}. Null or
     * empty args give a one-element array.
     */
    private static Object[] processArguments(Throwable src, Object[] args) {
        Object[] allArgs = null;

        if (args == null) {
            allArgs = new Object[] { src.getLocalizedMessage() };
        }
        else {

            int userNum = args.length;
            allArgs = new Object[1 + userNum];

            allArgs[0] = src.getLocalizedMessage();
            for (int ct = 0; ct < userNum; ct++) {
                allArgs[1 + ct] = args[ct];
            }
        }

        return allArgs;
    }

    public static JspTagException createJspTagException(PageContext pageContext, String key) {
        return createJspTagException(pageContext, key, EMPTY_OBJECT_ARRAY);
    }

    public static JspTagException createJspTagException(PageContext pageContext, String key, String arg) {
        return createJspTagException(pageContext, key, new Object[] { arg });
    }


    public static JspTagException createJspTagException(final PageContext pageContext, final String key, final Object[] args) {
        // The exception has no cause. Messages returns the key itself when the bundle lacks it, so
        // an unknown key shows through as the message text.
        Locale locale = pageContext.getRequest().getLocale();
        return new JspTagException() {
            public String getMessage() {
                return Messages.getMessage(key, locale).format(args);
            }
        };
    }

    public static String listAttributes(PageContext ctx) {
        // Produces HTML with one section per scope in SCOPES order. Each attribute becomes a bold
        // name, " = ", its toString value and a line break.
        StringBuffer buffer = new StringBuffer(1000);
        String attributeName;
        Object obj;

        for (int scopeId = 0; scopeId < SCOPES.length; scopeId++) {
            buffer.append("-------------------------");
            buffer.append("Attributes for <b>");
            buffer.append(SCOPES[scopeId]);
            buffer.append(" scope</b>:<br>\n");

            Enumeration e = ctx.getAttributeNamesInScope(SCOPE_IDS[scopeId]);
                while (e.hasMoreElements()) {
                attributeName = (String) e.nextElement();
                obj = ctx.getAttribute(attributeName, SCOPE_IDS[scopeId]);

                buffer.append("<b>");
                buffer.append(attributeName);
                buffer.append("</b>");
                buffer.append(" = ");
                buffer.append(obj.toString());
                buffer.append("<br>\n");
            }
        }

        return buffer.toString();
    }



    /**
     * A token ending in a single escape char is joined with the delimiter and the next token. With
     * ',' and '\', a\,b,c gives a\,b and c, and the escape stays for removeEscapeChar to remove.
     * StringTokenizer drops empty fields, so a,,b gives a and b. A doubled escape before a
     * delimiter does not join.
     */
    public static String[] split(String s, char delim, char escape) {
        Vector v = new Vector();
        StringBuffer buff = new StringBuffer();
        StringTokenizer st = new StringTokenizer(s, String.valueOf(delim));

        while (st.hasMoreTokens()) {
            //Get the next token
            buff.append(st.nextToken());

            //If the last char of the token is the escape char, append on the delim char to the buffer
            if ((buff.charAt(buff.length() -1) == escape) && (buff.length() < 2 || buff.charAt(buff.length() -2) != escape)) {
                buff.append(delim);
                //If it's not the escape char, keep the whole thing
            }
            else {
                v.add(buff.toString());
                buff = new StringBuffer();
            }
        }

        //If still some leftovers (the delim was at the end), make sure to get them
        if (buff.length() > 0) {
            v.add(buff.toString());
        }

        //Return it in an array
        String[] ret = new String[v.size()];
        v.copyInto(ret);
        return ret;
    }


    /**
     * Each escape char is dropped and the char after it kept literally: a\,b becomes a,b, and two
     * escapes become one. A lone trailing escape is dropped.
     */
    public static String removeEscapeChar(String s, char escape) {
        char[] chars = s.toCharArray();
        StringBuffer buff = new StringBuffer();
        for (int i=0; i<chars.length; i++) {
            if (chars[i] != escape) {
                buff.append(chars[i]);
            }
            //Only if it's the escape char, and not the last char in the string
            else if (i < (chars.length -1)) {
                //Skip the escape character by incrementing i
                buff.append(chars[++i]);
            }
        }

        return buff.toString();

    }
}
