/*
 * A marker interface with no members; implementers add nothing to satisfy it.
 */
package owners

interface ChannelOwner
