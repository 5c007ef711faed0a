package R

/**
 * What a driver check tells the player: [message], a line shown once, and [info], a driver it
 * offers to switch to (MainActivity keeps the last offered id so each is offered once).
 */
class DriverNotice(@JvmField val message: String?, @JvmField val info: DriverInfo?)
