package account

/** A signed-in user. */
interface AuthUser
