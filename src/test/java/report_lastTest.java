/*
 * Tests a JavaFX minesweeper by starting it on the FX application thread, firing its buttons and
 * checking window titles, cell text and cell graphics. Each test body runs inside fx, which posts
 * the work to the FX thread and waits for it, so assertion failures there fail the test. board and
 * restart find the cells through the scene structure and copy the private posBomb field into the
 * bombs grid by reflection. bombsAround, digSafe and firstCell read that grid, so restart must run
 * before them.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.FutureTask;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// Drives the windows that report_last opens, on the FX thread, as a player's clicks would.
class report_lastTest {
	private report_last game;
	private boolean[][] bombs;
	private int bombCount;

	/**
	 * Like Runnable but may throw checked exceptions, so reflective and throwing helpers can run
	 * inside fx.
	 */
	interface FxJob {
		void run() throws Exception;
	}

	@BeforeAll
	static void startToolkit() {
		// setImplicitExit(false) keeps the toolkit running when the last window closes, which
		// happens after each test and on quit.
		Platform.startup(() -> {});
		Platform.setImplicitExit(false);
	}

	@AfterEach
	void closeWindows() throws Exception {
		// Copies the list first because hiding a window removes it from Window.getWindows while
		// the loop runs.
		fx(() -> List.copyOf(Window.getWindows()).forEach(Window::hide));
	}

	static void fx(FxJob job) throws Exception {
		FutureTask<Void> task = new FutureTask<>(() -> {
			job.run();
			return null;
		});
		Platform.runLater(task);
		// get blocks until the job ends and rethrows its failure wrapped in ExecutionException. It
		// must not be called on the FX thread, which could then never run the task it waits for.
		task.get();
	}

	static Scene scene(String title) {
		for(Window w : Window.getWindows()) {
			// Returns the first window with that title; the null result lets tests assert that a
			// window has closed.
			if(title.equals(((Stage)w).getTitle())) {
				return w.getScene();
			}
		}
		return null;
	}

	static List<Node> levels() {
		return scene("難易度選択").getRoot().getChildrenUnmodifiable().filtered(n -> n instanceof RadioButton);
	}

	// Starts a game, presses START on the given level and returns the board's cells.
	Button[][] board(int level) throws Exception {
		game = new report_last();
		game.start(new Stage());
		((RadioButton)levels().get(level)).setSelected(true);
		return restart();
	}

	// Presses START on the difficulty window, returns the new board's cells and reads its distinct bombs.
	Button[][] restart() throws Exception {
		((Button)scene("難易度選択").lookup(".button")).fire();
		// The grid is the third child of the board window's VBox root. For example, 25 nodes give
		// lv 5, and node k goes to row k/lv, column k%lv.
		List<Node> nodes = ((GridPane)((VBox)scene("マインスイーパー").getRoot()).getChildren().get(2)).getChildren();
		int lv = (int)Math.sqrt(nodes.size());
		Button[][] cells = new Button[lv][lv];
		for(int k=0; k<nodes.size(); k++) {
			cells[k/lv][k%lv] = (Button)nodes.get(k);
		}
		Field f = report_last.class.getDeclaredField("posBomb");
		f.setAccessible(true);
		bombs = new boolean[lv][lv];
		bombCount = 0;
		for(int[] p : (int[][])f.get(game)) {
			// A position listed twice in posBomb is counted once, so bombCount is the number of
			// distinct bomb cells.
			bombCount += bombs[p[0]][p[1]] ? 0 : 1;
			bombs[p[0]][p[1]] = true;
		}
		return cells;
	}

	int bombsAround(int i, int j) {
		int n=0;
		// The bounds are clamped to the grid. The cell itself is included, but it holds no bomb
		// when called for a safe cell.
		for(int y=Math.max(0, i-1); y<=Math.min(bombs.length-1, i+1); y++) {
			for(int x=Math.max(0, j-1); x<=Math.min(bombs.length-1, j+1); x++) {
				if(bombs[y][x]) {
					n++;
				}
			}
		}
		return n;
	}

	// Digs every safe cell but the last `left` ones, checking what each shows.
	void digSafe(Button[][] cells, int left) {
		// On the 5x5 level with 2 bombs and left 1, this is 25-2-1 = 22 digs.
		int toDig = cells.length*cells.length - bombCount - left;
		for(int i=0; i<cells.length; i++) {
			for(int j=0; j<cells.length && toDig>0; j++) {
				if(!bombs[i][j]) {
					cells[i][j].fire();
					toDig--;
					assertTrue(cells[i][j].isDisabled());
					int n = bombsAround(i, j);
					// A cell with no bombs around it must show empty text rather than 0.
					assertEquals(n==0 ? "" : n+"", cells[i][j].getText());
				}
			}
		}
	}

	Button firstCell(Button[][] cells, boolean bomb) {
		for(int i=0; i<cells.length; i++) {
			for(int j=0; j<cells.length; j++) {
				if(bombs[i][j]==bomb) {
					return cells[i][j];
				}
			}
		}
		// Returns null when no cell matches.
		return null;
	}

	static String result() {
		return ((Label)scene("リザルト").lookup(".label")).getText();
	}

	@Test
	void startShowsThreeLevelsFirstSelected() throws Exception {
		fx(() -> {
			new report_last().start(new Stage());
			assertEquals(3, levels().size());
			assertTrue(((RadioButton)levels().get(0)).isSelected());
		});
	}

	@Test
	void startOpensBoardOfLevelSizeAndClosesDifficulty() throws Exception {
		// Expected side length and distinct bomb count for each level.
		int[][] sizeAndBombs = {{5, 2}, {10, 10}, {10, 20}};
		for(int level=0; level<3; level++) {
			int l = level;
			fx(() -> {
				assertEquals(sizeAndBombs[l][0], board(l).length);
				assertEquals(sizeAndBombs[l][1], bombCount);
				assertNull(scene("難易度選択"));
			});
			// Closes this board so the next scene lookup cannot find the previous level's window
			// first.
			closeWindows();
		}
	}

	@Test
	void digShowsBombsAroundOrBlank() throws Exception {
		fx(() -> {
			digSafe(board(2), 1);
			assertNull(scene("リザルト"));
		});
	}

	@Test
	void markerModeFlagsAndUnflagsWithoutOpening() throws Exception {
		fx(() -> {
			Button cell = firstCell(board(0), false);
			CheckBox mark = (CheckBox)scene("マインスイーパー").lookup(".check-box");
			ImageView iv = (ImageView)cell.getGraphic();
			mark.fire();
			cell.fire();
			assertNotNull(iv.getImage());
			assertFalse(cell.isDisabled());
			cell.fire();
			assertNull(iv.getImage());
			assertFalse(cell.isDisabled());
			// Flags the cell again; once marker mode is off, the next click must open it despite
			// the flag.
			cell.fire();
			mark.fire();
			cell.fire();
			assertTrue(cell.isDisabled());
		});
	}

	@Test
	void bombAfterAllButOneSafeCellExplodes() throws Exception {
		fx(() -> {
			Button[][] cells = board(0);
			digSafe(cells, 1);
			firstCell(cells, true).fire();
			for(int i=0; i<cells.length; i++) {
				for(int j=0; j<cells.length; j++) {
					if(bombs[i][j]) {
						// After the explosion, every bomb cell must show an image.
						assertNotNull(((ImageView)cells[i][j].getGraphic()).getImage());
					}
				}
			}
			assertEquals("EXPLODED!!!", result());
		});
	}

	@Test
	void openingEverySafeCellDefuses() throws Exception {
		fx(() -> {
			digSafe(board(0), 0);
			assertEquals("DEFUSED!!!", result());
		});
	}

	@Test
	void retryStartsNewGameAndQuitClosesAll() throws Exception {
		fx(() -> {
			Button[][] cells = board(0);
			// Firing any bomb ends the game at once.
			firstCell(cells, true).fire();
			((Button)scene("リザルト").lookup("#retry")).fire();
			assertNotNull(scene("難易度選択"));
			assertNull(scene("マインスイーパー"));
			assertNull(scene("リザルト"));

			cells = restart();
			Button safe = firstCell(cells, false);
			safe.fire();
			assertTrue(safe.isDisabled());
			assertNull(scene("リザルト"));

			firstCell(cells, true).fire();
			((Button)scene("リザルト").lookup("#quit")).fire();
			// quit must leave no window open.
			assertTrue(Window.getWindows().isEmpty());
		});
	}
}
