/*
 * Holds static message texts for chat notifications and due-date results, with placeholders in
 * angle brackets such as <userMention> or <calculatedDate>. DueDateCalculator fills
 * <calculatedDate> with String.replace, which swaps every occurrence, so a placeholder used twice,
 * as <attemptCount> and <daysUnassigned> are, is filled by one call. Any placeholder left
 * unreplaced is sent as literal text. Spring registers an instance through @Component, yet every
 * member is static and read through the class name.
 */
package io._2dots.apps.statusgrid.utils;

import org.springframework.stereotype.Component;

@Component
public class MessageTemplates {

    public static final String MISSING_ASSIGNMENT_FIRST =
        "Hello <userMention>,\n\n" +
        "⚠️ **Assignment Alert**\n\n" +
        "We noticed that the following work item in **IN_PROGRESS** status is not assigned to anyone:\n\n" +
        "*Work Item:* <workItemTitle>\n" +
        "**ID:** <workItemId>\n**Project:** <projectName>\n\nPlease assign this work item to the appropriate team member immediately.\n\nCC: <adminMention> <managerMention>";

    /**
     * Both <attemptCount> spots receive the same raw value, so a count of 3 reads "Attempt #3" and
     * "the *3* notification".
     */
    public static final String MISSING_ASSIGNMENT_REPEAT =
        "Hello <userMention>,\n\n" +
        "🚨 *URGENT - Assignment Alert (Attempt #<attemptCount>)*\n\n" +
        "This is the *<attemptCount>* notification regarding an unassigned work item:\n\n" +
        "*Work Item:* <workItemTitle>\n" +
        "*ID:* <workItemId>\n" +
        "*Project:* <projectName>\n" +
        "*Days Unassigned:* <daysUnassigned>\n\n" +
        "This work item has been in *IN_PROGRESS* status without an assignee for <daysUnassigned> day(s). " +
        "Please assign it immediately to avoid project delays.\n\nCC: <adminMention> <managerMention>";

    public static final String NO_CURRENT_TASK_FIRST =
        "Hello <userMention>,\n\n" +
        "📋 *Task Assignment Reminder*\n\n" +
        "Our system shows that you currently don't have any work items assigned in **IN_PROGRESS** status.\n\n" +
        "Please check with your team lead or project manager to get your next task assigned.\n\n" +
        "*Time of Check:* <currentTime>\n\nCC: <adminMention> <managerMention>";

    // Message for repeated no current task notifications
    public static final String NO_CURRENT_TASK_REPEAT =
        "Hello <userMention>,\n\n" +
        "🔴*URGENT - No Active Tasks (Alert #<attemptCount>)*\n\n" +
        "This is the *<attemptCount>* notification that you don't have any active work items.\n\n" +
        "*Duration without tasks:* <hoursWithoutTask> hours\n" +
        "*Last notification:* <lastNotificationTime>\n\n" +
        "Please coordinate with your team lead immediately to get work assigned.\n\nCC: <adminMention> <managerMention>";

    /**
     * Uses <userUid>, <manager>, <admin>, <data> and <url>, a placeholder set apart from the
     * mention-based templates above, so filling <userMention> leaves these untouched.
     */
    public static final String MISSING_DATA_NOTIFICATION =
        "Hello <userUid>,\n\nWe noticed that some required information is missing from your records. " +
        "Please review and complete the following data:\n\n<data>\nYou can update the information using the following link:\n<url>\n\nCC: <manager>, <admin>";

    /**
     * Takes its link through <link>, not the <url> of MISSING_DATA_NOTIFICATION.
     */
    public static final String OVERDUE_NOTIFICATION =
        "Hello <userUid>,\n\n[Overdue]\n\n<data>\n\n <link> \n CC <manager> <admin>";

    public static final String ESTIMATE_CHANGE_BLOCKED =
        "Dear <userMention>, Estimate change blocked for work item \"<workItemTitle>\" - estimates cannot be changed after work has started (current stage: <currentStage>) CC <adminMention> <managerMention>";

    public static final String ACTOR_DIFFERENT_FROM_ASSIGNED =
        "Alert: Work item \"<workItemTitle>\" was updated by <actorName> (<actorEmail>) but is assigned to <assignedName> (<assignedEmail>). Field changed: <fieldChanged>. New value: <newValue>. Please verify if this change is authorized. \n \nCC <adminMention> <managerMention>";

    // Absent user status message
    public static final String ABSENT_USER_STATUS =
        "Hello <managerMention>,\n\n📝 **Update**\n\n" +
        "The user <userMention> is not present for today.\n\nThe system has marked this as absent.\n\nCC: <adminMention>";

    // Simple informational messages
    public static final String DUE_DATE_CALCULATED = "Due date calculated: <calculatedDate> (excluding weekends)";
    /**
     * DueDateCalculator puts INVALID_START_DATE and INVALID_ESTIMATE as-is into its failure maps;
     * calculateStartTime also uses INVALID_ESTIMATE.
     */
    public static final String INVALID_START_DATE = "Invalid start date provided";
    public static final String INVALID_ESTIMATE = "Invalid estimate provided. Must be a positive number.";
    public static final String WORK_ITEM_OVERDUE = "Work item is overdue by <daysPastDue> days";
    /**
     * The doubled backslash stores a backslash followed by n, not a line break, so those two
     * characters appear in the text unless a consumer converts them.
     */
    public static final String ESTIMATE_CHANGE_BLOCKED_MSG = "Estimate change blocked - work item is in <currentStage> stage \\n It is unassigned task and action taken by <actorName>";
    public static final String ESTIMATE_CLEARED = "Estimate cleared (set to null)";
    public static final String DUE_DATE_UPDATED = "Due date updated";
}
