package gl.render;

import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;

/**
 * Reads text assets line by line.
 */
public final class AssetReader {
    public final AssetManager assets;

    /**
     * Loads the contents of a file.
     * <p/>
     * The file is expected to have '\n' or '\r\n' newline characters.
     *
     * @param path The asset path.
     * @return A string that contains all file contents.
     */
    public final String readText(final String path) {
        final StringBuilder builder = new StringBuilder();
        BufferedReader reader = null;

        try {
            // Decoded with the platform default charset.
            reader = new BufferedReader(new InputStreamReader(assets.open(path)));
            String line;

            // readLine drops "\n" or "\r\n"; appending "\n" normalizes line endings and leaves a
            // trailing newline.
            while ((line = reader.readLine()) != null) {
                builder.append(line).append("\n");
            }
        } catch (final IOException e) {
            String.format(Locale.getDefault(), "Failed to read file: %s", path);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (final IOException e) {}
            }
        }

        // On a read failure, returns whatever was read so far, possibly an empty string.
        return builder.toString();
    }

    public AssetReader(final AssetManager assets) {
        this.assets = assets;
    }
}
