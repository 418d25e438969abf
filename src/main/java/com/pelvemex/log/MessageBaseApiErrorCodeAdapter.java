/*
 * Wraps either a logging MessageBase or a v110 or v310 REST ErrorCode object behind one set of
 * getters, so callers read the code, message, template, annotation and severity the same way for
 * both. Each public getter checks msgBase first and uses apiErrorCode only when msgBase is null.
 * The private Object overloads then choose a branch by the object's runtime class. The static
 * methods turn each API's severity enum into this package's SeverityType and need no instance.
 */
package com.pelvemex.log;

import com.pelvemex.api.rest.v110.dto.ErrorCode;

import java.util.ArrayList;
import java.util.List;

public class MessageBaseApiErrorCodeAdapter {

    /**
     * Set only by the MessageBase constructor. When it is non-null it takes precedence over
     * apiErrorCode in every getter.
     */
    private LogBase.MessageBase msgBase;

    /**
     * Typed as Object so an ErrorCode from either API version fits. A value of any other class is
     * still accepted, but it yields null strings and DEBUG severity.
     */
    private Object apiErrorCode;

    public MessageBaseApiErrorCodeAdapter(final LogBase.MessageBase mb) {
        this.msgBase = mb;
    }

    /**
     * Java picks the more specific MessageBase constructor when the argument's static type is
     * MessageBase, so this one receives everything else, including both ErrorCode classes.
     */
    public MessageBaseApiErrorCodeAdapter(final Object ec) {
        this.apiErrorCode = ec;
    }

    /**
     * Falls through to DEBUG when the object is neither ErrorCode class. The casts read the field
     * rather than the parameter; this gives the same object because the only caller passes the
     * field.
     */
    private SeverityType getBaseSeverityType(Object errorCode) {
        SeverityType result = SeverityType.DEBUG;

        if (errorCode instanceof ErrorCode) {
            result = adaptV110ServerityTypeToBaseSeverityType((ErrorCode) this.apiErrorCode);
        } else if (errorCode instanceof com.pelvemex.api.rest.v310.dto.ErrorCode) {
            result = adaptV310ServerityTypeToBaseSeverityType((com.pelvemex.api.rest.v310.dto.ErrorCode) this.apiErrorCode);

        }
        return result;
    }

    /**
     * Unlike the string getters, this never throws: with neither source set it returns DEBUG.
     */
    public SeverityType getBaseSeverityType() {
        SeverityType result = SeverityType.DEBUG;
        if (msgBase != null) {
            result =  this.msgBase.getBaseSeverityType();
        } else if (apiErrorCode != null) {
            result = getBaseSeverityType(apiErrorCode);
        }
        return result;
    }

    public SeverityType getSeverityType() {
        return getBaseSeverityType();
    }

    private String getCode(Object errorCode) {
        if (errorCode instanceof ErrorCode) {
            return ((ErrorCode) errorCode).getCode();
        } else if (errorCode instanceof com.pelvemex.api.rest.v310.dto.ErrorCode) {
            return ((com.pelvemex.api.rest.v310.dto.ErrorCode) errorCode).getCode();
        }
        return null;
    }

    /**
     * Throws AdaptionException only when both sources are null. A non-null apiErrorCode of an
     * unrecognised class returns null instead of throwing.
     */
    public String getCode() {
        if (msgBase != null) {
            return this.msgBase.getCode();
        } else if (apiErrorCode != null) {
            return getCode(apiErrorCode);
        } else {
            throw new AdaptionException("No API ErrorCode and MessageBase instance available.");
        }
    }

    private String getMessage(Object errorCode) {
        if (errorCode instanceof ErrorCode) {
            return ((ErrorCode) errorCode).getMessage();
        } else if (errorCode instanceof com.pelvemex.api.rest.v310.dto.ErrorCode) {
            return ((com.pelvemex.api.rest.v310.dto.ErrorCode) errorCode).getMessage();
        }
        return null;
    }

    /**
     * Uses the same precedence and failure rules as getCode: MessageBase first, then the API
     * object, and an exception when neither is present.
     */
    public String getMessage() {
        if (msgBase != null) {
            return this.msgBase.getMessage();
        } else if (apiErrorCode != null) {
            return getMessage(apiErrorCode);
        } else {
            throw new AdaptionException("No API ErrorCode and MessageBase instance available.");
        }
    }

    private String getRuntimeMessageTemplate(Object errorCode) {
        if (errorCode instanceof ErrorCode) {
            return ((ErrorCode) errorCode).getRuntimeMessageTemplate();
        } else if (errorCode instanceof com.pelvemex.api.rest.v310.dto.ErrorCode) {
            return ((com.pelvemex.api.rest.v310.dto.ErrorCode) errorCode).getRuntimeMessageTemplate();
        }
        return null;
    }

    public String getRuntimeMessageTemplate() {
        if (msgBase != null) {
            return this.msgBase.getRuntimeMessageTemplate();
        } else if (apiErrorCode != null) {
            return getRuntimeMessageTemplate(apiErrorCode);
        } else {
            throw new AdaptionException("No API ErrorCode and MessageBase instance available.");
        }
    }

    private String getAnnotation(Object errorCode) {
        if (errorCode instanceof ErrorCode) {
            return ((ErrorCode) errorCode).getAnnotaion();
        } else if (errorCode instanceof com.pelvemex.api.rest.v310.dto.ErrorCode) {
            return ((com.pelvemex.api.rest.v310.dto.ErrorCode) errorCode).getAnnotaion();
        }
        return null;
    }

    /**
     * The public name keeps the getAnnotaion spelling used by the wrapped types and delegates to
     * the private getAnnotation.
     */
    public String getAnnotaion() {
        if (msgBase != null) {
            return this.msgBase.getAnnotaion();
        } else if (apiErrorCode != null) {
            return getAnnotation(apiErrorCode);
        } else {
            throw new AdaptionException("No API ErrorCode and MessageBase instance available.");
        }
    }

    /**
     * Only the MessageBase source is consulted here, so an adapter built from an API ErrorCode
     * always throws AdaptionException. The static adaptNested methods below convert an ErrorCode's
     * list directly.
     */
    public List<SeverityType> getNestedSeverities() {
        if (msgBase != null) {
            return this.msgBase.getNestedBaseSeverities();
        } else {
            throw new AdaptionException("No com.pelvemex.log.LogBase.MessageBase instance available.");
        }
    }

    /**
     * Unchecked, so callers of the getters need not declare it. Thrown when the adapter holds no
     * source for the requested value.
     */
    public static class AdaptionException extends RuntimeException {
        public AdaptionException() {
            super();
        }

        public AdaptionException(String message) {
            super(message);
        }

        public AdaptionException(Throwable cause) {
            super(cause);
        }

        public AdaptionException(String message, Throwable cause) {
            super(message, cause);
        }
    }


    public static SeverityType adaptV110ServerityTypeToBaseSeverityType(com.pelvemex.api.rest.v110.dto.ErrorCode ec) {
        return adaptV110ServerityTypeToBaseSeverityType(ec.getSeverityType());
    }

    /**
     * Maps each v110 constant to the base constant of the same name; for example, SUPPORT_ALERT
     * becomes SeverityType.SUPPORT_ALERT. Any constant not listed reaches the default branch and
     * becomes DEBUG.
     */
    public static SeverityType adaptV110ServerityTypeToBaseSeverityType(com.pelvemex.api.rest.v110.dto.SeverityType st) {
        switch (st) {
            case USER_AUDIT:
                return SeverityType.USER_AUDIT;
            case USER_NOTICE:
                return SeverityType.USER_NOTICE;
            case USER_ALERT:
                return SeverityType.USER_ALERT;
            case EVENT_AUDIT:
                return SeverityType.EVENT_AUDIT;
            case SUPPORT_NOTICE:
                return SeverityType.SUPPORT_NOTICE;
            case SUPPORT_ALERT:
                return SeverityType.SUPPORT_ALERT;
            case DEBUG:
                return SeverityType.DEBUG;
            default:
                return SeverityType.DEBUG;
        }
    }


    /**
     * Always returns a new list, never null. A null or empty incoming list gives an empty result,
     * while [USER_ALERT, DEBUG] gives [USER_ALERT, DEBUG], with order kept and each element passed
     * through the single-value mapping.
     */
    public static List<SeverityType> adaptNestedV110ServerityTypeToBaseSeverityType(com.pelvemex.api.rest.v110.dto.ErrorCode ec) {
        List<SeverityType> result = new ArrayList<>();
        List<com.pelvemex.api.rest.v110.dto.SeverityType> incoming = ec.getNestedSeverities();
        boolean haveNested = incoming != null;
        boolean hasValues = false;
        if (haveNested) {
            hasValues = (incoming.size() > 0);
            if (hasValues) {
                for (com.pelvemex.api.rest.v110.dto.SeverityType st : incoming){
                    result.add(adaptV110ServerityTypeToBaseSeverityType(st));
                }
            }
        }
        return result;
    }

    public static SeverityType adaptV310ServerityTypeToBaseSeverityType(com.pelvemex.api.rest.v310.dto.ErrorCode ec) {
        return adaptV310ServerityTypeToBaseSeverityType(ec.getSeverityType());
    }
    /**
     * Applies the same name-for-name mapping to the v310 enum, with unlisted constants becoming
     * DEBUG.
     */
    public static SeverityType adaptV310ServerityTypeToBaseSeverityType(com.pelvemex.api.rest.v310.dto.SeverityType st) {
        switch (st) {
            case USER_AUDIT:
                return SeverityType.USER_AUDIT;
            case USER_NOTICE:
                return SeverityType.USER_NOTICE;
            case USER_ALERT:
                return SeverityType.USER_ALERT;
            case EVENT_AUDIT:
                return SeverityType.EVENT_AUDIT;
            case SUPPORT_NOTICE:
                return SeverityType.SUPPORT_NOTICE;
            case SUPPORT_ALERT:
                return SeverityType.SUPPORT_ALERT;
            case DEBUG:
                return SeverityType.DEBUG;
            default:
                return SeverityType.DEBUG;
        }
    }

    /**
     * Mirrors the v110 nested adapter: order is kept, and null or empty input yields an empty new
     * list.
     */
    public static List<SeverityType> adaptNestedV310ServerityTypeToBaseSeverityType(com.pelvemex.api.rest.v310.dto.ErrorCode ec) {
        List<SeverityType> result = new ArrayList<>();
        List<com.pelvemex.api.rest.v310.dto.SeverityType> incoming = ec.getNestedSeverities();
        boolean haveNested = incoming != null;
        boolean hasValues = false;
        if (haveNested) {
            hasValues = (incoming.size() > 0);
            if (hasValues) {
                for (com.pelvemex.api.rest.v310.dto.SeverityType st : incoming){
                    result.add(adaptV310ServerityTypeToBaseSeverityType(st));
                }
            }
        }
        return result;
    }
}
