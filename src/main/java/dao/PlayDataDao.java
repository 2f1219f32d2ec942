package dao;

import app.sbox.leanback.trezorx.database.PlayData;

import java.util.List;

/**
 * Reads and writes playDataTable rows (PlayDatabaase.playDao()).
 */
public interface PlayDataDao {

    List<PlayData> findByServerAndType(String serverId, String type);

    long insert(PlayData data);

    void update(PlayData data);
}
