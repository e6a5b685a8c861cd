// Removes the first block that the actor's look ray hits.
def hits = actor.pick()
if( hits.hasNext() ) {
    def hit = hits.next()
    log.info("remove:" + hit)
    world.setWorldCell(hit.block.toVec3d(), 0)
}
