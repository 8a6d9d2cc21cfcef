/*
 * A JavaFX minesweeper game that runs through three windows: a difficulty picker, a board of
 * buttons and a modal result dialog. start builds the picker, and StartHandler turns the chosen
 * difficulty into a board size and bomb count, then calls Initialize to place bombs and build the
 * grid. CellHandler handles each cell click: it either toggles a flag in marker mode or opens the
 * cell and counts nearby bombs, and it shows the result dialog on a loss or once every safe cell
 * is open. ResultHandler closes the board and dialog, and on retry it reopens the picker so the
 * cycle can repeat. The fields below carry the board state between these handlers.
 */
import javafx.application.Application;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class report_last extends Application{
	private Stage st1, st2, st3;
	/**
	 * Game outcome read by CellHandler: 0 while playing, 1 after a bomb cell is opened, 2 after
	 * every safe cell is opened.
	 */
	private int state;
	/**
	 * lv is the board's side length, bomb the number of bombs, and cnt the number of safe cells
	 * opened so far.
	 */
	private int lv, bomb, cnt;
	/**
	 * 1 while the marker checkbox is checked, otherwise 0; set by MarkMode.
	 */
	private int mode;
	/**
	 * Row and column of each bomb, one pair per bomb.
	 */
	private int[][] posBomb;
	// 0: unopened, 1: opened, 2: marked
	private int[][] map;
	private Image[] imgs;
	private ImageView[][] ivs;
	private Button[][] bts;
	private RadioButton[] rbs;
	private CheckBox mark;
		
	public void start(Stage stage) throws Exception {
		String[] ss = {"初級（５×５マス、爆弾２個）　　　", "中級（１０×１０マス、爆弾１０個）", "上級（１０×１０マス、爆弾２０個）"};
		
		imgs = new Image[4];
		imgs[0] = new Image("bomb.png");
		imgs[1] = new Image("BOOM.png");
		imgs[2] = new Image("Complete.png");
		imgs[3] = new Image("flag.png");
		
		Label label = new Label("マインスイーパー");
		Label label2 = new Label("<ルール>\n"
				+ "どこかのボタンにある地雷を避けながら、全ての安全なボタンをクリックしよう！\n"
				+ "クリックしたときに出る数字は周囲8マスにある爆弾の数だよ！空白なら周囲は安全！");
		Label label3 = new Label("↓↓↓↓　難易度を選択してね！　↓↓↓↓");
		label.setFont(new Font("HGSoeiKakupoptai", 40));
		label2.setFont(new Font(15));
		label3.setFont(new Font(25));
		
		rbs = new RadioButton[ss.length];
		ToggleGroup tg = new ToggleGroup();
		// The shared toggle group keeps exactly one difficulty selected, so StartHandler finds a
		// single selected index.
		for(int i=0; i<rbs.length; i++) {
			rbs[i] = new RadioButton(ss[i]);
			rbs[i].setToggleGroup(tg);
			rbs[i].setId(i+"");
			rbs[i].setFont(new Font(15));
		}
		rbs[0].setSelected(true);
		
		Button bt = new Button("START！");
		bt.setPrefSize(100, 50);
		bt.addEventHandler(ActionEvent.ANY, new StartHandler());
		
		VBox v = new VBox();
		v.setAlignment(Pos.CENTER);
		v.setPadding(new Insets(10));
		v.setSpacing(10);
		v.setBackground(null);
        v.getChildren().add(label);
        v.getChildren().add(label2);
        v.getChildren().add(label3);
		v.getChildren().addAll(rbs);
		v.getChildren().add(bt);
		
		Scene sc=new Scene(v);
        sc.setFill(Color.SKYBLUE);
		
		st1 = new Stage();
		st1.setScene(sc);
		st1.setTitle("難易度選択");
		st1.setResizable(false);
		st1.show();
	}
	
	private void Initialize() {
		// Reset on every game, because Initialize runs again after each retry.
		cnt=0;
		state=0;
		ivs = new ImageView[lv][lv];
		for(int i=0; i<lv; i++) {
	         for(int j=0; j<lv; j++) {
	            ivs[i][j]=new ImageView();
	            ivs[i][j].setFitWidth(45);
	            ivs[i][j].setFitHeight(45);
	         }
		}
		
		map = new int[lv][lv];
		
		// imap marks cells that already hold a bomb, and each draw is repeated until it lands on a
		// free cell, so no two bombs share a cell; for example, 5×5 with 2 bombs yields two
		// distinct positions.
		int[][] imap = new int[lv][lv]; 
		posBomb = new int[bomb][2];
		for(int i=0; i<bomb; i++) {
			do {
				posBomb[i][0]=(int)(Math.random()*lv);
				posBomb[i][1]=(int)(Math.random()*lv);
			} while (imap[posBomb[i][0]][posBomb[i][1]] == 1);
			imap[posBomb[i][0]][posBomb[i][1]]=1;
		}
		
		mark = new CheckBox("マーカーモード");
		mark.addEventHandler(ActionEvent.ANY, new MarkMode());
		
		Label label = new Label("※マーカーモードはクリックした場所に目印を立てるぞ\n"
				+ "掘った判定にならないので地雷の目印として使おう！");
		
		bts = new Button[lv][lv];
		CellHandler mh = new CellHandler();	
		for(int i=0; i<bts.length; i++) {
			for(int j=0; j<bts[i].length; j++) {
				bts[i][j] = new Button();
				bts[i][j].setPrefSize(65, 65);
				bts[i][j].setGraphic(ivs[i][j]);
				// id encodes the cell as row*10+column
				bts[i][j].setId((i*10+j)+"");
				bts[i][j].addEventHandler(ActionEvent.ANY, mh);
			}
		}
		
		GridPane gp = new GridPane();
		for(int i=0; i<bts.length; i++) {
			for(int j=0; j<bts[i].length; j++) {
				gp.add(bts[i][j],j,i);
			}
		}
		gp.setBackground(null);
		
		VBox vb = new VBox();
		vb.getChildren().add(mark);
		vb.getChildren().add(label);
		vb.getChildren().add(gp);
		vb.setBackground(null);
		vb.setSpacing(5);
		vb.setPadding(new Insets(5));
		
		Scene sc=new Scene(vb);
        sc.setFill(Color.SKYBLUE);
        
        st2 = new Stage();
		st2.setScene(sc);
		st2.setTitle("マインスイーパー");
		st2.setResizable(false);
		st2.sizeToScene();
		st2.show();
	}
	
	private class StartHandler implements EventHandler<ActionEvent>{
		public void handle(ActionEvent event) {
			int id=0;
			for(int i=0; i<rbs.length; i++) {
				if(rbs[i].isSelected()) {
					id=i;
				}
			}
			// Beginner is 5×5 with 2 bombs, intermediate 10×10 with 10, and advanced 10×10 with
			// 20.
			switch(id) {
			case 0:
				lv = 5;
				bomb = 2;
				break;
			case 1:
				lv = 10;
				bomb = 10;
				break;
			case 2:
				lv = 10;
				bomb = 20;
				break;
			}
			Initialize();
			st1.close();
		}	
	}
	
	private class CellHandler implements EventHandler<ActionEvent>{
		public void handle(ActionEvent event) {	
			Button bt = (Button)event.getTarget();
			// Decodes the id set in Initialize, e.g. "37" gives row 3 and column 7; this relies on
			// no side being longer than 10.
			int id=Integer.parseInt(bt.getId());
			int i=id/10;
			int j=id-i*10;
			
			int bombsAround=0;
			// Marker mode only toggles between unopened (0) and marked (2) and returns early, so
			// opened cells are untouched and cnt never grows from flagging.
			if(mode == 1) {
				if(map[i][j]==0) {
					ivs[i][j].setImage(imgs[3]);
					map[i][j]=2;
				}else if(map[i][j]==2){
					ivs[i][j].setImage(null);
					map[i][j]=0;
				}
				return;
			} else {
				// A bomb at the same cell means a loss; otherwise a bomb within one step in both
				// row and column (the eight surrounding cells) adds to the count shown on the
				// button.
				for(int k=0; k<bomb; k++) {
					int x = j-posBomb[k][1];
					int y = i-posBomb[k][0];
					if(map[i][j]!=1) {
						if(x==0 && y==0) {
							bt.setDisable(true);
							state=1;
							// Stops scanning once the clicked cell is a bomb, since the count is
							// no longer shown.
							break;							
						}else if(!((x<-1||x>1) || (y<-1||y>1))) {
							bombsAround++;
						}
					}
				}
			if(state!=1){
				if(bombsAround!=0) {
					map[i][j]=1;
					bt.setDisable(true);
					bt.setGraphic(null);
					bt.setText(bombsAround+"");
					bt.setFont(new Font("Arial Rounded MT Bold", 20));
				}else {
					map[i][j]=1;
					bt.setGraphic(null);
					bt.setDisable(true);
				}
				cnt++;
			}
			// Opened buttons are disabled and cannot be clicked again, so cnt counts distinct
			// safe cells. For example, on a 5×5 board with 2 bombs the game is won after the 23rd
			// opening.
			if(cnt==lv*lv-bomb){
				state=2;
			}
			// On a loss or a win, every bomb cell is revealed on the board before the result
			// dialog opens.
			if(state!=0) {
				for(int k=0; k<bomb; k++) {
					ivs[posBomb[k][0]][posBomb[k][1]].setImage(imgs[0]);
				}
				
				ImageView iv = new ImageView();
				iv.setFitWidth(250);
				iv.setFitHeight(210);
				
				Label label1 = new Label();
				Label label2 = new Label(" RETRY ?");
				label2.setFont(new Font("MSGothic", 20)); 
				label1.setFont(new Font("Algerian", 30));
				label1.setGraphic(iv);
				
				if(state==1) {					
					label1.setText("EXPLODED!!!");
					iv.setImage(imgs[1]);
				}else if(state==2){					
					label1.setText("DEFUSED!!!");
					iv.setImage(imgs[2]);
				}
				label1.setContentDisplay(ContentDisplay.TOP);
				
				Button b1 = new Button("RETRY(再挑戦)");
				Button b2 = new Button("QUIT(終了)");
				ResultHandler mh = new ResultHandler();
				b1.setId("retry");
				b1.addEventHandler(ActionEvent.ANY, mh);
				b2.setId("quit");
				b2.addEventHandler(ActionEvent.ANY, mh);
				
				HBox hb = new HBox();
				hb.setPadding(new Insets(10));
				hb.setSpacing(10);
				hb.setAlignment(Pos.CENTER);
				hb.getChildren().add(b1);
				hb.getChildren().add(b2);
				
				VBox v = new VBox();
				v.setPadding(new Insets(10));
				v.setSpacing(10);
				v.setAlignment(Pos.CENTER);
				v.setBackground(null);
		        v.getChildren().add(label1);
		        v.getChildren().add(label2);
				v.getChildren().add(hb);
				
				Scene sc=new Scene(v);
		        sc.setFill(Color.SKYBLUE);
				
				st3 = new Stage();
				st3.setScene(sc);
				// The dialog is owned by the board and application-modal, so the board cannot be
				// clicked again until Retry or Quit closes the dialog.
				st3.initOwner(st2);
				st3.initModality(Modality.APPLICATION_MODAL);
				st3.setResizable(false);
				st3.setTitle("リザルト");
				st3.show();
			}
			}
		}	
	}
	
	private class ResultHandler implements EventHandler<ActionEvent>{
		public void handle(ActionEvent event) {
			Button bt = (Button)event.getTarget();
			// Both buttons close the board and the dialog; only Retry reshows the picker that
			// StartHandler closed, so Quit leaves no window open.
			if(bt.getId().equals("retry")) {
				st1.show();
			}
			st2.close();
			st3.close();
		}	
	}
	
	private class MarkMode implements EventHandler<ActionEvent>{
		public void handle(ActionEvent event) {
			CheckBox ch = (CheckBox)event.getTarget();
			// Mirrors the checkbox into mode, which CellHandler checks on every click.
			if(ch.isSelected()) {
				mode=1;
			}else {
				mode=0;
			}
		}
	}
	
	public static void main(String[] args) {
		Application.launch(args);
	}
}
