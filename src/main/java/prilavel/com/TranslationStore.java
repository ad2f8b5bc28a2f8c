package prilavel.com;

import java.io.DataInputStream;
import java.io.InputStream;

public final class TranslationStore {

    private byte[] pageFlags = new byte[]{'\u0001', '\u0001'};

    public TranslationStore() {
        try {
            InputStream trans;
            trans = this.getClass().getResourceAsStream("/mth.da/3/info");
            this.pageFlags = new byte[trans.available()];
            new DataInputStream(trans).readFully(this.pageFlags);
            trans.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    public final boolean isPageEnabled(int pageNumber) {
        System.out.println(" page Num " + pageNumber);
        return this.pageFlags[pageNumber - 1] == 1;
    }
}
