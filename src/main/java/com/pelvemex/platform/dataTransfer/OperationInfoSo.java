/*
 * Records an operation's id, code, completion percentage, sequence number and info messages, and
 * prints a short summary.
 */
package com.pelvemex.platform.dataTransfer;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.ArrayList;

@XStreamAlias("OperationInfoSo")
public class OperationInfoSo extends Deserializable {

    public String id;
    public String opCode;
    public double percentageCompleted;
    public long sequenceNumber;
    public ArrayList<String> infoMsgList = new ArrayList<String>();

    public OperationInfoSo() {
    }

    /**
     * Copies the messages into this object's own list, so later changes to infoMsgList do not show
     * here; a null infoMsgList throws NullPointerException.
     */
    public OperationInfoSo(String id, String opCode, double percentageCompleted, long sequenceNumber, ArrayList<String> infoMsgList) {
        this.id = id;
        this.opCode = opCode;
        this.percentageCompleted = percentageCompleted;
        this.sequenceNumber = sequenceNumber;
        for (String infoMsg : infoMsgList) {
            this.infoMsgList.add(infoMsg);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("OPINFO[");
        sb.append("id='").append(id).append('\'');
        sb.append(",opCode='").append(opCode).append('\'');
        sb.append(",percentageCompleted='").append(percentageCompleted).append('\'');
        sb.append(",sequenceNumber='").append(sequenceNumber).append('\'');
        sb.append(']');
        return sb.toString();
    }
}
