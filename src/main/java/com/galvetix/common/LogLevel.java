package com.galvetix.common;

/**
 * ログレベルを決めるクラス
 * <p>
 * このクラスの機能一覧
 * <ul>
 * <li>ログレベルをファイルとコンソールの両方に対して設定します。
 * <li>ログのキャッシュをメモリ内で行います。
 * <li>ログキャッシュのバッファとそのサイズを取得します。
 * <li>指定レベルのログ出力が必要かを確認します。
 * </ul>
 */
public class LogLevel
{
	/** ログなし */
	public static final int LOG_LEVEL_SILENT		=  0x0000;
	/** システムメッセージ */
	public static final int LOG_LEVEL_SYSTEM		=  0x0001;
	/** エラーメッセージ */
	public static final int LOG_LEVEL_ERROR			=  0x0002;
	/** 警告メッセージ */
	public static final int LOG_LEVEL_WARNING		=  0x0004;
	/** 例外メッセージ */
	public static final int LOG_LEVEL_EXCEPTION		=  0x0008;
	/** 状態表示メッセージ */
	public static final int LOG_LEVEL_STATUS		=  0x0010;
	/** 詳細表示メッセージ */
	public static final int LOG_LEVEL_DETAIL		=  0x0020;
	/** デバッグメッセージ */
	public static final int LOG_LEVEL_DEBUG			=  0x0040;
	/** ログあり */
	public static final int LOG_LEVEL_ALL			=  0x00FF;

	/** --- 固有メンバ --- */

	/** コンソールに出力するログレベル */
	public int console = LOG_LEVEL_SILENT;
	/** ファイルに出力するログレベル */
	public int file = LOG_LEVEL_SILENT;

	/** 初期ログキャッシュサイズ（バイト） */
	public static final int LOG_CACHE_SIZE	= 60000;

	/** ログキャッシュバッファ */
	protected StringBuffer bufCache = null;
	/** 最大ログキャッシュサイズ（バイト） */
	protected int sizeMaxCache	= LOG_CACHE_SIZE;

	/**
	 * コンストラクタ
	 * <p><b>[パラメータ]</b>
	 * <ul>
	 * <li>console = コンソール用ログレベル
	 * <li>file = ファイル用ログレベル
	 * <li>sizeCache = ログキャッシュサイズ
	 * </ul>
	 */
	public LogLevel(int console, int file, int sizeCache)
	{
		this.console = console;
		this.file = file;

		// The cache is created only for a positive size. Without it, Logging writes file-level
		// messages straight to the file.
		if	( sizeCache > 0)
		{
			sizeMaxCache = sizeCache;
			bufCache = new StringBuffer();
		}
	}

	/**
	 * コンストラクタ
	 * <p><b>[パラメータ]</b>
	 * <ul>
	 * <li>console = コンソール用ログレベル
	 * <li>file = ファイル用ログレベル
	 * </ul>
	 */
	public LogLevel(int console, int file)
	{
		this.console = console;
		this.file = file;
	}

	/**
	 * ログレベルをクリア
	 * <ul>
	 * <li>ログファイル用のメモリキャッシュを削除する
	 * </ul>
	 */
	public void clear()
	{
		// After clear, file-level messages go directly to the file again.
		bufCache = null;
	}

	/**
	 * ログレベルキャシュ
	 */
	public StringBuffer getCachedBuffer()
	{
		return(bufCache);
	}

	/**
	 * ログレベルキャッシュのサイズを入手
	 */
	public int getCachedBufferSize()
	{
		// The size is counted in characters of the buffer.
		if	( bufCache != null)
			return(bufCache.length());
		return(0);
	}

	/**
	 * ライン保存が必要かどうかを返す
	 */
	public boolean Require(int level)
	{
		// Levels are bit masks, and a line is needed if either mask shares a bit with level. For
		// example, file = 0x06 (ERROR|WARNING) needs WARNING (0x04). DEBUG (0x40) is needed only
		// if console has that bit.
		if	(( (console & level) == 0 )
		&&	 ( (file & level) == 0 ))
			return(false);

		return(true);
	}
}
// End of code.
