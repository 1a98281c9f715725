package io._2dots.apps.statusgrid.utils;

import io._2dots.apps.statusgrid.db.planeworkitem.WorkItemStage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Service to map Plane state names to WorkItemStage enum values
 */
@Component
public class PlaneStateMapper {
    
    private static final Logger logger = LoggerFactory.getLogger(PlaneStateMapper.class);
    
    // Cache for state name mappings to avoid recalculating
    private final Map<String, WorkItemStage> mappingCache = new ConcurrentHashMap<>();
    
    /**
     * Maps a Plane state name to the corresponding WorkItemStage enum value
     * Supports common variations and case-insensitive matching
     * 
     * @param planeStateName The state name from Plane
     * @return The corresponding WorkItemStage (TODO for unknown names), or null if the name is null or empty
     */
    public WorkItemStage mapPlaneStateToWorkItemStage(String planeStateName) {
        if (planeStateName == null || planeStateName.isEmpty()) {
            return null;
        }
        
        // Normalize the input for consistent matching
        String normalizedName = planeStateName.toLowerCase().trim();
        
        // Check cache first
        return mappingCache.computeIfAbsent(normalizedName, this::computeMapping);
    }
    
    /**
     * Computes the mapping for a given state name
     * @param normalizedName The normalized (lowercase, trimmed) state name
     * @return The corresponding WorkItemStage
     */
    private WorkItemStage computeMapping(String normalizedName) {
        // Map based on normalized name with common variations
        switch (normalizedName) {
            case "backlog":
                return WorkItemStage.BACKLOG;
                
            case "todo":
            case "to do":
                return WorkItemStage.TODO;
                
            case "priority":
                return WorkItemStage.PRIORITY;
                
            case "redo":
            case "re-do":
                return WorkItemStage.REDO;
                
            case "in progress":
            case "in-progress":
            case "doing":
            case "active":
                return WorkItemStage.IN_PROGRESS;
                
            case "in review":
            case "in-review":
            case "review":
            case "reviewing":
                return WorkItemStage.IN_REVIEW;
                
            case "testing on staging":
            case "staging":
            case "staging test":
                return WorkItemStage.TESTING_ON_STAGING;
                
            case "testing on production":
            case "production":
            case "production test":
                return WorkItemStage.TESTING_ON_PRODUCTION;
                
            case "on hold":
            case "on-hold":
            case "hold":
            case "paused":
                return WorkItemStage.ON_HOLD;
                
            case "done":
            case "completed":
            case "finished":
            case "complete":
                return WorkItemStage.DONE;
                
            case "cancelled":
            case "canceled":
            case "closed":
                return WorkItemStage.CANCELLED;
                
            case "feedbacks":
            case "feedback":
            case "needs feedback":
                return WorkItemStage.FEEDBACKS;
                
            case "verification":
            case "verify":
            case "verifying":
                return WorkItemStage.VERIFICATION;
                
            case "scheduled":
            case "schedule":
                return WorkItemStage.SCHEDULED;
                
            case "successful efforts":
            case "successful":
            case "success":
                return WorkItemStage.SUCCESSFUL_EFFORTS;
                
            case "unsuccessful efforts":
            case "unsuccessful":
            case "failed efforts":
                return WorkItemStage.UNSUCCESSFUL_EFFORTS;
                
            case "upcoming":
            case "coming up":
            case "future":
                return WorkItemStage.UPCOMING;
                
            case "waiting to be scheduled":
            case "waiting for schedule":
            case "awaiting schedule":
                return WorkItemStage.WAITING_TO_BE_SCHEDULED;
                
            case "live online":
            case "online":
            case "live":
                return WorkItemStage.LIVE_ONLINE;
                
            case "verified live":
            case "live verified":
            case "verified online":
                return WorkItemStage.VERIFIED_LIVE;
                
            // Unknown names never return null; only null or empty input does, in the public
            // method.
            default:
                logger.warn("Unknown Plane state name: '{}', defaulting to TODO", normalizedName);
                return WorkItemStage.TODO;
        }
    }
    
    /**
     * Gets the cache size
     * @return Number of cached mappings
     */
    public int getCacheSize() {
        return mappingCache.size();
    }
    
    /**
     * Clears the mapping cache
     */
    public void clearCache() {
        mappingCache.clear();
        logger.info("Plane state mapping cache cleared");
    }
}
