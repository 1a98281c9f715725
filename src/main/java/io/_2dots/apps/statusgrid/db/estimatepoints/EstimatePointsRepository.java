/*
 * Spring Data repository of estimate points, with lookups by project uid and by uid.
 */
package io._2dots.apps.statusgrid.db.estimatepoints;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface EstimatePointsRepository extends JpaRepository<EstimatePoints, String> {

    List<EstimatePoints> findByProjectUid(String projectUid);
    Optional<EstimatePoints> findByUid(String uid);

}
