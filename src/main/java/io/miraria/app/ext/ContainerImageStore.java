/*
 * A store that names a container image, read through getImageName.
 */
package io.miraria.app.ext;

public interface ContainerImageStore extends DataStore {

    String getImageName();
}
