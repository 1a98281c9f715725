package io._2dots.apps.statusgrid.services;

import io._2dots.apps.statusgrid.utils.AppProperties;
import io._2dots.apps.statusgrid.utils.Routes;
import io._2dots.apps.statusgrid.utils.SchedulerService;

import java.time.LocalDateTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Builds callback jobs on an external scheduler that call this app's own endpoint; nothing runs
 * in-process.
 */
@Service
public class TaskMonitorScheduleService {
    
    private static final Logger logger = LoggerFactory.getLogger(TaskMonitorScheduleService.class);
    
    @Autowired
    private SchedulerService schedulerService;
    
    @Autowired
    private AppProperties appProperties;
    
    /**
     * Create a periodic schedule to check all in-progress task assignments every 30 minutes
     */
    public void schedulePeriodicTaskMonitoring() {
        try {
            // The scheduler calls back over HTTP, so the base URL must be reachable from it, not
            // just locally.
            String monitoringUrl = appProperties.getAppBaseUrl() + Routes.checkInProgressTasks;
            
            // Schedule to start in 5 minutes and then repeat every 30 minutes
            LocalDateTime firstRun = LocalDateTime.now().plusMinutes(5);
            // Uses the scheduler's own formatter so the first-run string matches what the
            // scheduler parses.
            String triggerTimestamp = firstRun.format(schedulerService.formatter);
            
            // The timestamp is IST like the job's timezone: the app sets India's zone at start.
            schedulerService.scheduleRecurringJob(
                monitoringUrl,
                triggerTimestamp,
                "GET", // HTTP method
                "Periodic task monitoring - check in-progress assignments",
                "MINUTELY", // Repeat type
                30, // Every 30 minutes
                null,
                null,
                null,
                null,
                null,
                "{}",
                "{}",
                "IST" // timezone
            );
            
            logger.info("Scheduled periodic task monitoring to run every 30 minutes starting at {}", firstRun);
            
        } catch (Exception e) {
            // Failures are only logged, so a caller cannot tell that monitoring was never
            // scheduled.
            logger.error("Error scheduling periodic task monitoring: {}", e.getMessage(), e);
        }
    }
    
    /**
     * Create a one-time schedule to check tasks in 1 minute
     */
    public void scheduleOneTimeTaskCheck() {
        try {
            String monitoringUrl = appProperties.getAppBaseUrl() + Routes.checkInProgressTasks;
            
            // Passed as a LocalDateTime, unlike the recurring job's formatted string; checkTime is
            // IST, the zone the app sets at start.
            LocalDateTime checkTime = LocalDateTime.now().plusMinutes(1);
            
            schedulerService.scheduleOneTimeJob(
                monitoringUrl,
                checkTime,
                "GET", // HTTP method
                "One-time task monitoring check",
                "{}",
                "{}",
                "IST" // timezone
            );
            
            logger.info("Scheduled one-time task monitoring check at {}", checkTime);
            
        } catch (Exception e) {
            // Errors are swallowed like the periodic variant; a missed one-time check leaves no
            // retry.
            logger.error("Error scheduling one-time task check: {}", e.getMessage(), e);
        }
    }
    
}
