/*
 * Keeps one high-score table per rank type in a record store named "TankRank" plus the type. Each
 * record holds a UTF name followed by an int score, and record ids 1..n run in descending score
 * order. An empty store is seeded with rankCount default entries. updateRank writes a new score
 * into the last slot, re-sorts every record and writes them back. loadRanks copies the table into
 * rankNames and rankScores, and getLowestScore reads the last record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * 保存排行
 */

public final class RankStore {
	public static byte rankType = 0;
	public static byte rankCount = 0;

	static {
		// Counts how many rows fit in 320 pixels after the top offset, three row heights and 20
		// pixels. For example, offset 40 and row 10 + font 16 = 26 give (320-40-78-20)/26 = 7.
		int maxHeight = 320 - MainMenu.rankLayout[0] - (MainMenu.rankLayout[1] + GameUtil.fontHeight(MainMenu.menuFont)) * 3 - 20;
		rankCount = (byte) (maxHeight / (MainMenu.rankLayout[1] + GameUtil.fontHeight(MainMenu.menuFont)));
	}


	public static final void saveRanks() {
		// With a null player name the call only seeds an empty store, so the table exists before
		// it is read.
		updateRank(rankType + "", null, 0);
		loadRanks(rankType + "");
	}

	public static final void updateRank(String name, String playerName,
			int score) {
		try {
			RecordStore rs = RecordStore.openRecordStore("TankRank" + name,
					true);
			if (rs.getNumRecords() == 0) {
				String defaultPlayer = null;
				switch (rankType) {
					case 0:
						defaultPlayer = "默认";
						break;
					case 1:
						defaultPlayer = "默认";
						break;
					case 2:
						defaultPlayer = "默认";
						break;
				}
				for (int i = 0; i < rankCount; i++) {
					// Each seed score repeats rankCount-i-1 three times as text: with rankCount 7
					// that gives 666, 555 and so on down to "000", which parses to 0.
					addRankRecord(rs, defaultPlayer, Integer.parseInt(""
							+ (rankCount - i - 1) + (rankCount - i - 1)
							+ (rankCount - i - 1)));
				}
			}

			if (playerName != null) {
				// The new entry overwrites record id rankCount, the last seeded slot, whatever
				// score that slot held.
				setRankRecord(rs, playerName, score, rankCount);
				int[] scores = new int[rs.getNumRecords()];
				String[] names = new String[scores.length];
				int i;
				int j;
				int temp;
				String tempName;
				ByteArrayInputStream bis = null;
				DataInputStream dis = null;
				for (i = 0; i < scores.length; i++) {
					bis = new ByteArrayInputStream(rs.getRecord(i + 1));
					dis = new DataInputStream(bis);
					names[i] = dis.readUTF();
					scores[i] = dis.readInt();
					dis.close();
				}
				for (i = 0; i < scores.length; i++) {
					// Swaps whenever a later score is larger, so slot i ends with the largest
					// remaining score and equal scores keep their order; 500, 300, 400 becomes
					// 500, 400, 300.
					for (j = i; j < scores.length; j++) {
						if (scores[i] < scores[j]) {
							// exchange scores
							temp = scores[i];
							scores[i] = scores[j];
							scores[j] = temp;
							// exchange names
							tempName = names[i];
							names[i] = names[j];
							names[j] = tempName;
						}
					}
				}
				for (i = 0; i < names.length; i++) {
					// Record ids start at 1, hence i + 1.
					setRankRecord(rs, names[i], scores[i], i + 1);
				}
				rs.closeRecordStore();
			} else
				rs.closeRecordStore();
		} catch (Exception ex) {
			GameUtil.log("saveRank..." + ex.getMessage());
			ex.printStackTrace();
		}
	}

	public static final void addRankRecord(RecordStore rs, String name,
			int score) {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			dos.writeUTF(name);
			dos.writeInt(score);
			byte[] b = bos.toByteArray();
			rs.addRecord(b, 0, b.length);
			dos.close();
			bos.close();
		} catch (Exception e) {
			GameUtil.log("addRecord..." + e.getMessage());
			e.printStackTrace();
		}
	}

	public static final void setRankRecord(RecordStore rs, String name,
			int score, int i) {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			dos.writeUTF(name);
			dos.writeInt(score);
			byte[] b = bos.toByteArray();
			rs.setRecord(i, b, 0, b.length);
			dos.close();
			bos.close();
		} catch (Exception e) {
			GameUtil.log("setRecord..." + e.getMessage());
			e.printStackTrace();
		}
	}

	public static String[] rankNames = null;
	public static int[] rankScores = null;

	public static final void loadRanks(String name) {
		try {
			RecordStore rs = RecordStore.openRecordStore("TankRank" + name,
					true);
			// Index 0 holds record 1, which is the highest score once updateRank has sorted the
			// store.
			rankNames = new String[rs.getNumRecords()];
			rankScores = new int[rs.getNumRecords()];
			ByteArrayInputStream bis = null;
			DataInputStream dis = null;
			for (int i = 0; i < rs.getNumRecords(); i++) {
				bis = new ByteArrayInputStream(rs.getRecord(i + 1));
				dis = new DataInputStream(bis);
				rankNames[i] = dis.readUTF();
				rankScores[i] = dis.readInt();
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// 读取最后一条记录的分数
	public static final int getLowestScore(String name) {
		// Stays 0 when the store is empty or reading fails.
		int score = 0;
		try {
			RecordStore rs = RecordStore.openRecordStore("TankRank" + name,
					true);
			ByteArrayInputStream bis = null;
			DataInputStream dis = null;
			if (rs.getNumRecords() > 0) {
				bis = new ByteArrayInputStream(rs.getRecord(rs.getNumRecords()));
				dis = new DataInputStream(bis);
				dis.readUTF();
				score = dis.readInt();
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return score;
	}
}
