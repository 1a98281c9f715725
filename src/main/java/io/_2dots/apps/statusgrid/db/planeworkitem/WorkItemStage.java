/*
 * Fixed set of work item stages, each carrying a human-readable label. Because toString returns
 * that label, logging and string concatenation show the label, while name() and Enum.valueOf still
 * use the constant name such as IN_PROGRESS.
 */
package io._2dots.apps.statusgrid.db.planeworkitem;

public enum WorkItemStage {
    BACKLOG("Backlog"),
    TODO("Todo"),
    PRIORITY("Priority"),
    REDO("Redo"),
    IN_PROGRESS("In Progress"),
    IN_REVIEW("In Review"),
    TESTING_ON_STAGING("Testing on Staging"),
    TESTING_ON_PRODUCTION("Testing on Production"),
    ON_HOLD("On Hold"),
    DONE("Done"),
    CANCELLED("Cancelled"),
    FEEDBACKS("Feedbacks"),
    VERIFICATION("Verification"),
    SCHEDULED("Scheduled"),
    SUCCESSFUL_EFFORTS("Successful Efforts"),
    UNSUCCESSFUL_EFFORTS("Unsuccessful Efforts"),
    UPCOMING("Upcoming"),
    WAITING_TO_BE_SCHEDULED("Waiting to be Scheduled"),
    LIVE_ONLINE("Live Online"),
    VERIFIED_LIVE("Verified Live");

    private final String displayName;

    WorkItemStage(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Overriding toString means valueOf(stage.toString()) fails for labels that differ from the
     * constant name.
     */
    @Override
    public String toString() {
        return displayName;
    }
}
