/*
 * Non-modal progress dialog for the updater. The constructor builds and packs the widgets, centres
 * the window on the screen and sets the bar range. Execute then drives it through setValue,
 * setNameFile and setTitleLayout while downloads run, and hides it when done.
 */
package valnonex;

import java.awt.Dimension;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.LayoutStyle;

public class Layout extends javax.swing.JDialog {
    public Layout(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
        Dimension dimension = getToolkit().getScreenSize();
        // Centring uses the size computed by pack() in initComponents, so it must come after that
        // call; for example, a 1920-wide screen and a 400-wide dialog give x = 760.
        int x = (int)(dimension.getWidth() - this.getSize().getWidth())/2;
        int y = (int)(dimension.getHeight() - this.getSize().getHeight())/2;
        this.setLocation(x, y);
        // This is only the initial range, because every setValue call replaces the maximum.
        progress.setMinimum(0);
        progress.setMaximum(3080000);
    }

    /**
     * Builds the labels and the bar and lays them out with GroupLayout, stacked top to bottom as
     * title, two notice lines, the file-name row and a 54-pixel-high bar that stretches with the
     * width.
     */
    private void initComponents() {

        lblTitle = new javax.swing.JLabel();
        progress = new javax.swing.JProgressBar();
        lblDownload = new javax.swing.JLabel();
        lblNomeArquivo = new javax.swing.JLabel();
        lblTexto1 = new javax.swing.JLabel();
        lblTexto2 = new javax.swing.JLabel();

        // The window's close button does nothing; Execute hides the dialog itself with
        // setVisible(false) when it finishes.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle("Baixando os Aplicativos...");

        lblTitle.setFont(new java.awt.Font("Tahoma", 1, 14)); // NOI18N
        lblTitle.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        lblTitle.setText("AGUARDE!!!");

        lblDownload.setFont(new java.awt.Font("Tahoma", 1, 12)); // NOI18N
        lblDownload.setText("Fazendo o Download de :");

        lblNomeArquivo.setFont(new java.awt.Font("Tahoma", 3, 12)); // NOI18N
        lblNomeArquivo.setForeground(new java.awt.Color(255, 51, 51));
        lblNomeArquivo.setText("-");

        lblTexto1.setFont(new java.awt.Font("Tahoma", 0, 12)); // NOI18N
        lblTexto1.setText("Está sendo feita a atualização dos aplicativos necessários. ");

        lblTexto2.setFont(new java.awt.Font("Tahoma", 0, 12)); // NOI18N
        lblTexto2.setText("Por favor, não mexa em seu computador durante a atualização.");

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(Alignment.LEADING)
            .addGroup(Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(Alignment.TRAILING)
                    .addComponent(progress, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 374, Short.MAX_VALUE)
                    .addGroup(Alignment.LEADING, layout.createSequentialGroup()
                        .addComponent(lblDownload)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(lblNomeArquivo))
                    .addComponent(lblTitle, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 374, Short.MAX_VALUE)
                    .addComponent(lblTexto1, Alignment.LEADING)
                    .addComponent(lblTexto2, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 374, Short.MAX_VALUE))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(lblTitle)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(lblTexto1)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(lblTexto2)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 22, Short.MAX_VALUE)
                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(lblDownload)
                    .addComponent(lblNomeArquivo))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(progress, GroupLayout.PREFERRED_SIZE, 54, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );

        // pack() sizes the dialog to the layout's preferred sizes, and the constructor relies on
        // that size for centring.
        pack();
    }

    /**
     * Called once per byte from download with the byte count and the Content-Length, and with an
     * equal value and maximum when an error is shown.
     */
    public void setValue(int value, int max){
        progress.setValue(value);
        progress.setMaximum(max);
    }
    
    public void setNameFile(String name){
        lblNomeArquivo.setText(name);
    }
    
    public void setTitleLayout(String title){
        lblTitle.setText(title);
    }

    private javax.swing.JLabel lblDownload;
    private javax.swing.JLabel lblNomeArquivo;
    private javax.swing.JLabel lblTexto1;
    private javax.swing.JLabel lblTexto2;
    private javax.swing.JLabel lblTitle;
    private javax.swing.JProgressBar progress;
}
