/*
 * Names a GymImage list so the images JSON array deserializes directly.
 */
package com.galranor.galranor.api.responses;

import java.util.ArrayList;

public class GymImagesResponse extends ArrayList<GymImage>{
}
