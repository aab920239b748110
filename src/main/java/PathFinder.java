/**
 * Breadth-first search over a tile grid [row][col], 4-connected. A cell is open when its code is
 * below 54 or is the start tile 100, as in TankCanvas.getTileCode; the goal always counts as open,
 * since units aim at the base tiles 94/95. The four-argument form searches TankCanvas.objectLayer.
 */
public final class PathFinder {
    private static final int[] rowSteps = {-1, 1, 0, 0};
    private static final int[] colSteps = {0, 0, -1, 1};
    private byte[][] grid;
    private int startRow;
    private int startCol;
    private int goalRow;
    private int goalCol;

    public PathFinder(int startRow, int startCol, int goalRow, int goalCol) {
        this(TankCanvas.objectLayer, startRow, startCol, goalRow, goalCol);
    }

    public PathFinder(byte[][] grid, int startRow, int startCol, int goalRow, int goalCol) {
        this.grid = grid;
        this.startRow = startRow;
        this.startCol = startCol;
        this.goalRow = goalRow;
        this.goalCol = goalCol;
    }

    public final int[][] solve() {
        return findPath();
    }

    /**
     * Returns the cells {row, col} from start to goal, both included, or null when the goal can't
     * be reached, either end is off the grid, or start and goal are the same cell.
     */
    public final int[][] findPath() {
        int rows = this.grid.length;
        int cols = rows == 0 ? 0 : this.grid[0].length;
        if (!inside(this.startRow, this.startCol, rows, cols) || !inside(this.goalRow, this.goalCol, rows, cols)) {
            return null;
        }
        int start = this.startRow * cols + this.startCol;
        int goal = this.goalRow * cols + this.goalCol;
        if (start == goal) {
            return null;
        }
        // from[cell] holds the previous cell + 1; 0 means not reached yet.
        int[] from = new int[rows * cols];
        int[] queue = new int[rows * cols];
        int head = 0;
        int tail = 0;
        from[start] = start + 1;
        queue[tail++] = start;
        while (head < tail) {
            int cell = queue[head++];
            if (cell == goal) {
                return trace(from, start, goal, cols);
            }
            for (int d = 0; d < 4; d++) {
                int r = cell / cols + rowSteps[d];
                int c = cell % cols + colSteps[d];
                if (!inside(r, c, rows, cols)) {
                    continue;
                }
                int next = r * cols + c;
                byte code = this.grid[r][c];
                if (from[next] == 0 && (next == goal || code < 54 || code == 100)) {
                    from[next] = cell + 1;
                    queue[tail++] = next;
                }
            }
        }
        return null;
    }

    private static boolean inside(int r, int c, int rows, int cols) {
        return r >= 0 && c >= 0 && r < rows && c < cols;
    }

    private static int[][] trace(int[] from, int start, int goal, int cols) {
        int length = 1;
        for (int cell = goal; cell != start; cell = from[cell] - 1) {
            length++;
        }
        int[][] path = new int[length][];
        for (int cell = goal, i = length - 1; i >= 0; cell = from[cell] - 1, i--) {
            path[i] = new int[]{cell / cols, cell % cols};
        }
        return path;
    }
}
