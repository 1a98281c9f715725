package io._2dots.apps.statusgrid.db.state;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * Finders derived from the projectUid and uid properties of State.
 */
@Repository
public interface StateRepository extends JpaRepository<State, String> {

    /**
     * Find all states for a specific project
     */
    List<State> findByProjectUid(String projectUid);

    /**
     * Find a state by its UID
     */
    Optional<State> findByUid(String uid);
}
