/*
 * String constants that name templates, the admin ones as paths under admin/. The @Configuration
 * annotation makes the class a Spring bean, although it holds only static fields and defines no
 * bean methods.
 */
package io._2dots.apps.statusgrid.utils;

import org.springframework.context.annotation.Configuration;

@Configuration
public class Templates {
    public static final String login = "login";
    public static final String signup = "signup";
    public static final String index = "index";
    public static final String dashboard = "dashboard";
    public static final String error = "error";
    public static final String utils = "utils";

    // Admin Management Templates
    public static final String adminUsers = "admin/users";
    /**
     * Unlike the top-level names, these values include a directory segment, so renaming the admin
     * folder means updating every entry here.
     */
    public static final String workItemsManagement = "admin/work-items";
    public static final String schedulerManagement = "admin/schedulers";
    public static final String projectsManagement = "admin/projects";
    public static final String statesManagement = "admin/states";
    public static final String labelsManagement = "admin/labels";
    public static final String estimatePointsManagement = "admin/estimate-points";
    public static final String rulesManagement = "admin/rules";
}
