/*
 * Holds the error of a SyncRepl state, with code, name, short and detailed description and text,
 * and compares by all five. PersistedSyncReplConfigState includes it in its equals and hashCode,
 * so any change in these fields makes two states differ.
 */
package com.pelvemex.svg.persist;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.persist.Updatable;

import java.util.Objects;

/**
 * Persisted form of the error in a SyncRepl state.
 */
@XStreamAlias("PersistedSyncReplError")
public class PersistedSyncReplError extends Updatable {
    private static final long serialVersionUID = 1L;

    private String errorCode;
    private String errorName;
    private String errorShortDescription;
    private String errorDetailDescription;
    private String errorText;

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorName() {
        return errorName;
    }

    public void setErrorName(String errorName) {
        this.errorName = errorName;
    }

    public String getErrorShortDescription() {
        return errorShortDescription;
    }

    public void setErrorShortDescription(String errorShortDescription) {
        this.errorShortDescription = errorShortDescription;
    }

    public String getErrorDetailDescription() {
        return errorDetailDescription;
    }

    public void setErrorDetailDescription(String errorDetailDescription) {
        this.errorDetailDescription = errorDetailDescription;
    }

    public String getErrorText() {
        return errorText;
    }

    public void setErrorText(String errorText) {
        this.errorText = errorText;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Exact class match: a subclass never equals this type. Updatable's fields, such as the
        // id, are not compared, so two stored errors with different ids but the same values are
        // equal.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        PersistedSyncReplError that = (PersistedSyncReplError) o;
        // Objects.equals treats two nulls as equal, so an error with every field unset matches
        // another unset one.
        return Objects.equals(errorCode, that.errorCode) && Objects.equals(errorName, that.errorName)
                && Objects.equals(errorShortDescription, that.errorShortDescription)
                && Objects.equals(errorDetailDescription, that.errorDetailDescription)
                && Objects.equals(errorText, that.errorText);
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields as equals, which keeps the two consistent; a field added to
        // one must be added to the other.
        return Objects.hash(errorCode, errorName, errorShortDescription, errorDetailDescription, errorText);
    }
}
