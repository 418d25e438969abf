package com.pelvemex.repl.model;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.annotations.JsonAdapter;
import com.pelvemex.api.rest.v310.dto.UnsupportedOperationException;

import java.lang.reflect.Type;

/** Base class for the destination info of a cloud replication link. **/

@JsonAdapter(CloudReplLinkDestinationInfo.JsonReader.class)
public abstract class CloudReplLinkDestinationInfo {
    /**
     * Storage types reported by the info subclasses.
     */
    public static enum ReplLinkCloudStorageType {
        AWS,
        CLEVERSAFE,
    }

    /**
     * Reads an info from its JSON, for every Gson that reads a destination: only S3ReplLinkInfo
     * writes its storage type, so an info without one is an AwsReplLinkInfo.
     */
    static class JsonReader implements JsonDeserializer<CloudReplLinkDestinationInfo> {
        @Override
        public CloudReplLinkDestinationInfo deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
            return context.deserialize(json, json.getAsJsonObject().has("replLinkCloudStorageType") ? S3ReplLinkInfo.class : AwsReplLinkInfo.class);
        }
    }

    public abstract ReplLinkCloudStorageType getReplLinkCloudStorageType();

    public abstract void setReplLinkCloudStorageType(ReplLinkCloudStorageType replLinkCloudStorageType);

    /**
     * Throws when the update would change a property that cannot be updated, and returns normally
     * otherwise.
     */
    public abstract void isValidUpdate(CloudReplLinkDestinationInfo cloudReplLinkDestinationInfo) throws UnsupportedOperationException;

    /**
     * Returns null in the base class.
     */
    public AwsReplLinkInfo getAWSInfo() {
        return null;
    }
}
