package io._2dots.apps.statusgrid.db.user;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * Deleted and enabled flags are Integer values, not booleans, so callers pass numeric flags to
 * these finders.
 */
@Repository
public interface UserRepository extends JpaRepository<User, String> {

        /**
         * Find user by email
         */
        Optional<User> findByEmail(String email);

        /**
         * Find user by UID
         */
        Optional<User> findByUid(String uid);

        /**
         * Find users by deleted status
         */
        List<User> findByDeleted(Integer deleted);

        /**
         * Find users by role and deleted status
         */
        List<User> findByRolesAndDeleted(String roles, Integer deleted);

        /**
         * Find users by enabled and deleted status
         */
        List<User> findByEnabledAndDeleted(Integer enabled, Integer deleted);

        /**
         * Find users by authentication provider and deleted status
         */
        List<User> findByAuthProviderAndDeleted(String authProvider, Integer deleted);

        /**
         * Check if user exists by email
         */
        boolean existsByEmail(String email);

        /**
         * Count users by deleted status
         */
        long countByDeleted(Integer deleted);

        /**
         * Count users by role and deleted status
         */
        long countByRolesAndDeleted(String roles, Integer deleted);

        /**
         * Find user by plane UID
         */
        Optional<User> findByPlaneUid(String planeUid);

        /**
         * Find users by roles
         */
        List<User> findByRolesIn(String[] roles);

        /**
         * Find users by enabled, deleted and presence status
         */
        List<User> findByEnabledAndDeletedAndIsPresent(Integer enabled, Integer deleted, Boolean isPresent);

}
