/*
 * Spring Data JPA repository for PlaneProject rows keyed by a String id, with derived lookups by
 * uid and identifier and a JPQL query returning only the uid column.
 */
package io._2dots.apps.statusgrid.db.planeproject;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface PlaneProjectRepository extends JpaRepository<PlaneProject, String> {

    Optional<PlaneProject> findByUid(String uid);

    Optional<PlaneProject> findByIdentifier(String identifier);

    @Query("SELECT p.uid FROM PlaneProject p")
    List<String> findAllUids();

}
