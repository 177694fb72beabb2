/*
 * FileProvider subclass that adds nothing and inherits all of its behavior.
 */
package net.evredex.apps.iasistencia;

import android.support.v4.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
