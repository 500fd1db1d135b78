/*
 * Enumerates the three outcomes an audit can record. Each pairs a numeric id from 0 to 2 with a
 * printable description.
 */
package com.sylatix.apie.aaa.common.audit;

public enum Decision {

    APPROVED(0, "APPROVED"), DECLINED(1, "DECLINED"), NOT_APPLICABLE(2, "NOT APPLICABLE");

    private int decisionId;

    private String description;

    Decision(int decisionId, String description) {
        this.decisionId = decisionId;
        this.description = description;
    }

    public int getDecisionId() {
        return decisionId;
    }

    public String getDescription() {
        return description;
    }
}
