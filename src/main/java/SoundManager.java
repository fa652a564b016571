/*
 * Caches sound resources from /sound/<name>.ott as byte arrays in a table keyed by name, and
 * copies a cached one into the canvas's soundData. loadSound must run for a name before
 * copyCachedSound, which otherwise leaves soundData as it was.
 */
import java.io.InputStream;
import java.util.Hashtable;

public class SoundManager {

    public AdventureCanvas canvas;
    public Hashtable sounds;
    private String path;

    public SoundManager(AdventureCanvas canvas) {
        sounds = new Hashtable();
        this.canvas = canvas;
    }
    
    
    public void loadSound(String name){
        // Each name is read from its resource only once.
        if (sounds.containsKey(name)){
            return;
        }
        path = "/sound/" + name + ".ott";
        try {
            InputStream stream = getClass().getResourceAsStream(path);
            byte[] byteArray = new byte[0];
            byte[] buffer = new byte[1024];
            byte[] buffer2 = null;

            // The array grows by each chunk read, copying the earlier bytes on every pass.
            int read = stream.read(buffer);
            while(read != -1){
                buffer2 = new byte[byteArray.length + read];
                System.arraycopy(byteArray, 0, buffer2, 0, byteArray.length);
                System.arraycopy(buffer, 0, buffer2, byteArray.length, read);

                byteArray = buffer2;
                read = stream.read(buffer);
            }            
            // On a missing resource or a read error nothing is stored for the name.
            sounds.put(name,byteArray);
            stream.close();
            
        }
        catch (Exception e) {}
        
    }
    
    public void copyCachedSound(String name){
        if (!sounds.containsKey(name)){
            return;
        }
        byte[] sourceSong = ((byte[])sounds.get(name));
        // A fresh copy each time, so changes to soundData do not reach the cached bytes.
        canvas.soundData = new byte[sourceSong.length];
        for (int i = 0; i < sourceSong.length;i++){
            canvas.soundData[i] = sourceSong[i];
        }
    }

}
