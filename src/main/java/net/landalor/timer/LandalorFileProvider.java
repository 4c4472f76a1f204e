/*
 * Empty subclass of the AndroidX FileProvider; it inherits all behaviour unchanged.
 */
package net.landalor.timer;

import androidx.core.content.FileProvider;

public class LandalorFileProvider extends FileProvider {
}
