/*
 * Exposes two GET endpoints, each under two paths, that pass a work item uid to
 * ProductProjectService and return the service's result map as JSON with status 200. Any exception
 * from the service is logged with its stack trace and turned into a 500 response. That response
 * body holds success=false and a message built from the exception's text, so the caller gets a
 * JSON map either way.
 */
package io._2dots.apps.statusgrid.controllers;

import io._2dots.apps.statusgrid.services.ProductProjectService;
import io._2dots.apps.statusgrid.utils.Routes;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The per-item checks that the scheduler calls back, at the paths ProductProjectService
 * schedules and at their Routes paths.
 */
@RestController
public class ProductProjectController {

    private static final Logger logger = LoggerFactory.getLogger(ProductProjectController.class);

    @Autowired
    private ProductProjectService productProjectService;

    /**
     * uid and count are required; a missing or non-numeric count fails request binding before this
     * body runs, so the catch below never sees that error.
     */
    @GetMapping({"/api/check-missing-data-by-uid", Routes.checkMissingDataByUidForProductProject})
    public ResponseEntity<Map<String, Object>> checkMissingDataByUid(@RequestParam String uid, @RequestParam int count) {
        try {
            return ResponseEntity.ok(productProjectService.checkMissingDataByUid(uid, count));
        } catch (Exception e) {
            // uid and the message fill the two placeholders; SLF4J takes the trailing exception as
            // the throwable and logs its stack trace.
            logger.error("Error checking missing data for work item {}: {}", uid, e.getMessage(), e);
            return failure("Error checking missing data: " + e.getMessage());
        }
    }

    @GetMapping({"/api/check-overdue-item-by-uid", Routes.checkOverdueItemByUidForProductProject})
    public ResponseEntity<Map<String, Object>> checkOverdueItemByUid(@RequestParam String uid) {
        try {
            return ResponseEntity.ok(productProjectService.checkOverdueItemByUid(uid));
        } catch (Exception e) {
            logger.error("Error checking overdue work item {}: {}", uid, e.getMessage(), e);
            return failure("Error checking overdue item: " + e.getMessage());
        }
    }

    /**
     * Both endpoints share this builder, so their error bodies always have the same two keys.
     */
    private static ResponseEntity<Map<String, Object>> failure(String message) {
        Map<String, Object> errorResponse = new HashMap<>();
        errorResponse.put("success", false);
        errorResponse.put("message", message);
        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(errorResponse);
    }
}
