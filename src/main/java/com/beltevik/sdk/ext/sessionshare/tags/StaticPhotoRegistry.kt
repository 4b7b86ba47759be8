/*
 * Holds registered static photos and a lookup from key to group that is built from them. register
 * and registerAll fill both, and groupOf returns the key itself when no group is known. The first
 * read of knownPhotos loads one named class by reflection, which runs its static initializers, and
 * then returns the set.
 */
package com.beltevik.sdk.ext.sessionshare.tags

import com.beltevik.sdk.ext.sessionshare.model.IStaticPhoto

object StaticPhotoRegistry {

    private val staticPhotos = LinkedHashSet<IStaticPhoto>()
    /**
     * A later registration with the same key overwrites that key's group.
     */
    private val groupsByKey = LinkedHashMap<String, String>()
    private var registryLoaded = false

    @JvmStatic
    fun register(knownStaticPhoto: IStaticPhoto) {
        staticPhotos.add(knownStaticPhoto)
        groupsByKey[knownStaticPhoto.key] = knownStaticPhoto.group
    }

    @JvmStatic
    fun registerAll(knownStaticPhotos: List<IStaticPhoto>) {
        staticPhotos.addAll(knownStaticPhotos)
        knownStaticPhotos.forEach { groupsByKey[it.key] = it.group }
    }

    @JvmStatic
    fun groupOf(key: String): String = groupsByKey[key] ?: key

    @JvmStatic
    val knownPhotos: Set<IStaticPhoto>
        get() {
            synchronized(staticPhotos) {
                if(!registryLoaded){
                    try {
                        // Loads the car-mode flow's StaticPhoto class, if that module is present
                        Class.forName("com.beltevik.sdk.ext.carmodeflow.model.StaticPhoto")
                    } catch (t: ClassNotFoundException){}
                    // This is set even when the class is missing, so the load is tried only once.
                    registryLoaded = true
                }
            }

            // This hands back the set itself, so later registrations show through it.
            return staticPhotos;
        }

}
