/*
 * Maps decoded session DTOs to domain models field by field, converting nested features through
 * their own mapper.
 */
package ai.dorvatia.actionfeed.core.model

fun SessionFeaturesDto.toDomain(): SessionFeatures = SessionFeatures(
    artifactFeed = artifactFeed,
    projectWorkspace = projectWorkspace
)

/**
 * A null features DTO stays null rather than becoming default flags, and authentication is passed
 * through without conversion.
 */
fun SessionDto.toDomain(): Session = Session(
    authenticated = authenticated,
    authentication = authentication,
    expiresInSeconds = expiresInSeconds,
    features = features?.toDomain()
)
