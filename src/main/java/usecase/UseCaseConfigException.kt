package usecase

/** A use case set-up that cannot run. */
class UseCaseConfigException(message: String) : Exception(message)
