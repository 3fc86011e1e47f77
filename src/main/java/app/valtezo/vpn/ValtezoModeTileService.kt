/*
 * Tile variant that switches the connection mode instead of connecting.
 */
package app.valtezo.vpn

class ValtezoModeTileService : ValtezoTileService() {
    override val modeTile = true
}
