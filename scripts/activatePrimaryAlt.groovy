// Places the block type last selected by the player against the face that the look ray hits.
def hits = actor.pick()
if( hits.hasNext() ) {
    def hit = hits.next()
    def type = systems.get(zenratia.net.server.GameSessionHostedService).selectedType
    log.info("place:" + type + " at:" + hit)
    world.setWorldCell(hit.block.add(hit.normal).toVec3d(), type)
}
