package com.galvetix.sound.dtmf;

import com.galvetix.lite.IntList;

/** 
 * DTMF detection and analysis class
 */
public class DtmfDec {
    /** Size of FFT analysis */
    private static final int FFT_N = 256;
    /** Half of the FFT size */
    private static final int FFT_N2 = (FFT_N/2);
    /** Size of the FFT sine table */ 
    private static final int FFT_SINTBL = 128;
    /** Size of the FFT bit reversal work area */
    private static final int FFT_BITREV = 16; 
    /** sampling frequency */
    private static final int SAMP_FREQ  = 8000;
    /** Center of signal levels */
    private static final int HALF_AMP   = 127;
    /** Threshold to deem 0 in power spectrum */
    private static final double EPTHIRON = 0.0000001;
    
    /** Invalid symbol code */
    protected static final int SYM_INVALID = -1;
    /** silence detection window length (samples) */
    protected static final int SIL_AVERAGE = 90;

    /** Number of peak detection (low band, high band) */
    private static final int NUM_PEAK = 8;
    /** Width of peak deta collection (normally 1) */
    private static final int SEPARATE_WIDTH = 1;
    /** Lower limit of low band (calculation skipped below this value) */
    private static final int MIN_FREQ = 2; 

    /** DTMF signal frequency table */
    private static final int[] szFreq = new int[] {
        697, 770, 852, 941, 1209, 1336, 1477, 1633
    };

    /** Amplitude judgement value for valid signals (dB) */
    protected double m_AMP;
    /** Signal-to-noise judgement value */
    protected double m_SNR;
    /** Noise judgement value */
    protected double m_CNR;
    /** Judgement value for the ratio of the second peak to the third peak */
    protected double m_STR;
    /** Judgement value for the ratio of the largest peak to the second peak (dB) */
    protected double m_FSR;
    /** Background judgement value (dB) */
    private double m_BGN;
    /** Threshold of spectrum change between FFT frames (dB) */
    protected double m_TST;
    /** Previous peak ratio of successively repeated signals */
    private double str2;
    /** Previous noise energy of successively repeated signals */
    private double cnoise2;
    /** Strict SNR value for detecting a new symbol at once */
    protected double m_SNR1;
    /** Strict noise value for detecting a new symbol at once */
    protected double m_CNR1;
    /** SNR sum value for successively repeated signals */
    private double m_SNR_2;
    /** Previous SNR of the high band peak */
    private double m_snr0_2;
    /** Previous SNR of the low band peak */
    private double m_snr1_2;

    /** Signal sampling frequency */
    protected int m_SampFreq;
    /** Frequency deviation */
    private int m_FreqErr;
    /** FFT band reference width (*2+1) */
    private int m_FWidth;
    /** 有効DTMF内の最低突出信号閾値 */
    protected double m_SigInt;
    /** Energy threshold for all signals in FFTs*/
    protected double m_Total;
    /** Energy threshold for signals in region of detection */
    protected double m_Signal;
    /** Energy threshold of noise signals */
    protected double m_CNOISE;
    /** 連続信号の雑音信号閾値 */
    protected double m_CNOISE_2;
    /** signal occupy ratio (DTMF signal ratio) */
    protected double m_SignalOccupyRatio;

    /**
     * Symbol proposed by the previous FFT frame, or -1 when that frame gave no candidate. A match
     * with it starts the two-frame confirmation in DetectDtmf.
     */
    private int iBefore;
    /**
     * True once the current run of one symbol has been reported, so later frames of the same tone
     * return SYM_INVALID instead of repeating it.
     */
    private boolean bHit;

    /** Overlap (millisecond) */
    protected int m_Echo;
    /** queue of detected symbols */
    private IntList m_QueueBuff = new IntList();
    /** signal detection count */
    private int m_BlkCount;
    /** detection list at matching signal value*/
    private IntList m_Detected = new IntList();
    /** Overlap (number of sampling pointes) */
    private int m_EchoLength;
    /** Previous symbol */
    private int m_LastSymbol;
    /** Previous offset */
    private int m_LastOffset;
    /** Initialized with 127 for silence detection */
    private short[] m_szPrevBuff = new short[SIL_AVERAGE];
    /** Total of absolute waveform values over the silence window */
    private double m_sum;
    /** Whether any signal exists or not */
    private boolean m_IsExistSignal;
    /** 分析周波数帯の前のスペクトルの記憶 */
    private double[] m_szPrevSpectrum = new double[NUM_PEAK];

    /**
     * Mean absolute deviation from HALF_AMP per sample that counts as sound, derived in
     * ResetParams; m_AMP of -20 dB gives 0.01*127 = 1.27.
     */
    private double m_AmpThreshold;
    private double m_BgnThreshold;
    private double m_DiffThreshold;
    private double m_RelSN;
    private double m_RelCN;
    /** STR */
    private double m_RelST;
    /** FSR */
    private double m_RelFS;
    
    /** FFT bin index of each DTMF frequency */
    private int[] m_szK = new int[NUM_PEAK];
    /** Local offset */
    private int m_Offset;

    /** Write position in the FFT buffer */
    private int m_posFFTData;
    /** FFT buffer (power spectrum after ExecuteFFT) */
    private double[] m_szFFTData = new double[FFT_N];
    /** For high-speed FFT calculation : Tables of Sin */
    private double[] m_szSinTbl = new double[FFT_SINTBL];
    /** For FFT window function*/
    private double[] m_szWindow = new double[FFT_N];
    /** Work array for FFT */
    private int[] m_szBitRev = new int[FFT_BITREV];

    /**
    * Class constructor
    */
    public DtmfDec(){
        m_szBitRev[0] = 0;
        /** Signal-to-noise judgement value */
        m_SNR=0.67;
        /** Noise judgement value */
        m_CNR=650.0;
        /** Judgement value for the ratio of the second peak to the third peak */
        m_STR=4.1;
        /** Judgement value for the ratio of the largest peak to the second peak */
        m_FSR=7.0;
        /** Judgement/indefinte category value for valid signals*/
        m_AMP=-20.0;
        /** Judgement value for valid signals */
        m_BGN=-18.0;
        /** Threshold of spectrum change between FFT frames */
        m_TST=40.0;
        /** Overlap 40ms */
        m_Echo=40;
        
        /** Threshold value for inner detection */
        m_SigInt=700000.0;
        //定数 
        m_Total=5500000.0;
        m_Signal=50000.0;
        //連続計算用
        m_CNOISE_2=700000.0; 
        m_CNOISE=1400000.0;
        m_SNR1=8.25;
        m_CNR1=4.0;
        // Each tone's SNR, summed over two successive frames, must reach this before a repeated
        // candidate is reported.
        m_SNR_2=3.3;
        
        m_SampFreq=SAMP_FREQ;
        m_FreqErr = 1;
        m_FWidth = SEPARATE_WIDTH;
        m_SignalOccupyRatio=0.3;

        for (int i=0; i<SIL_AVERAGE; i++) {
            m_szPrevBuff[i]=HALF_AMP;
        }
        m_sum=0.0;
        m_IsExistSignal=false;
    }

    /**
    * Initialize variables
    */
    public void ResetParams() {
        // Must run before the first Analyze and again after m_AMP, m_BGN, m_TST, m_FSR, m_Echo or
        // m_SampFreq change, because the tone bins, the window and the linear thresholds are
        // derived here.
        m_Offset=0;
        m_posFFTData=0;
        // 40 ms at 8000 Hz gives 320 samples, a little over one 256-sample frame.
        m_EchoLength=m_Echo*SAMP_FREQ/1000;
        m_LastOffset=0;
        m_LastSymbol=SYM_INVALID;

        //ユーザ指定可変値 
        m_AmpThreshold=Math.pow(10.0, m_AMP/10.0)*HALF_AMP;
        m_BgnThreshold=Math.pow(10.0, m_BGN/10.0)*HALF_AMP;
        // 40 dB gives 10^4*127 = 1,270,000, compared against the mean per-bin power change in
        // DetectDtmf.
        m_DiffThreshold=Math.pow(10.0, m_TST/10.0)*HALF_AMP;
        // Linear power ratio; 7 dB gives about 5.01.
        m_RelFS=Math.pow(10.0, m_FSR/10.0);
        
        //連続用変数初期化 
        bHit=false;
        str2 = 0.0;
        cnoise2 = 0.0;
        m_snr0_2=0.0;
        m_snr1_2=0.0;
        iBefore = -1;

        for (int i=0; i<m_szK.length; i++) {
            // Nearest FFT bin to each tone, rounded. A bin is 8000/256 = 31.25 Hz wide, so 697 Hz
            // maps to bin 22 and 1633 Hz to bin 52.
            m_szK[i] = (int)(0.5+szFreq[i]*(double)FFT_N/m_SampFreq);
        }

        //Hanning window
        for (int i=0; i<FFT_N; i++) {
            // Hann window, 0 at i=0 and 1 at i=128.
            m_szWindow[i] = 0.5-0.5*Math.cos(2.0*Math.PI*i/FFT_N);
        }
    }

    /**
    * Initialize signal detection buffer
    */
    public void ClearSignalBuff() {
        m_BlkCount=0;
    }

    /**
    * 信号を取り出す 
    * @return 信号を表すコード 
    */
    public int GetNextSignal() {
            // Symbols come out in detection order; -1 means the queue is empty.
            if (m_QueueBuff.isEmpty())
                return SYM_INVALID;
            else
                return m_QueueBuff.removeIntAt(0);
    }

    /**
    * Analyze a block of samples; the last SIL_AVERAGE samples are kept for the next call
    */
    public void Analyze(short[] pSWave, int iLength) {

        int ii;
        // Silence gate on the 90-sample running sum. With m_AMP at -20 dB the block counts as
        // sound once the sum reaches 1.27*90 = 114.3.
        double tst=m_AmpThreshold*SIL_AVERAGE;

        // First feeds the 90 samples held from the previous call, since m_sum runs SIL_AVERAGE
        // samples ahead of the sample entering the FFT. Requires iLength >= SIL_AVERAGE, because
        // pSWave[0..89] are read here.
        for(int i=0; i<SIL_AVERAGE; i++) {
            if (m_IsExistSignal) {
                //FFT calculation, Detection
                m_szFFTData[m_posFFTData]=m_szPrevBuff[i];

                // The stream position subtracts SIL_AVERAGE because these held samples belong to
                // the previous block, which m_Offset already includes.
                if (m_posFFTData == FFT_N-1) {
                    //FFT 
                    ExecuteFFT();
                    //Detection 
                    SymbolicRefine(DetectDtmf(), m_Offset+i-SIL_AVERAGE);
                    m_posFFTData=0;
                }else{
                    m_posFFTData++;
                }

                //End of signal detection 
                if (m_sum < tst) {
                    //Refill last block 
                    if (m_posFFTData != 0) {
                        // The partial frame is padded with the silence level so the last tone
                        // fragment is still analysed; pending symbols are then flushed to the
                        // queue.
                        for (; m_posFFTData<FFT_N; ++m_posFFTData) {
                            m_szFFTData[m_posFFTData]=HALF_AMP; //Initialize the skipped part
                        }
                        //FFT 
                        ExecuteFFT();
                        //Detection 
                        SymbolicRefine(DetectDtmf(), m_Offset+i-SIL_AVERAGE);
                        FlushSymbol();
                        m_posFFTData=0;
                    }
                    // Forgetting the candidate makes a tone after the silence count as new, even
                    // when it is the same digit.
                    iBefore=-1;

                    m_IsExistSignal=false;
                }
            }else{
                //Signal detection
                if (m_sum >= tst) {
                    m_IsExistSignal=true;
                }
            }

            // Slides the window by dropping the oldest held sample and adding the matching new
            // one, so m_sum stays the total over exactly 90 samples.
            ii=m_szPrevBuff[i]-HALF_AMP;
            m_sum-=(ii<0?-ii:ii);
            ii=pSWave[i]-HALF_AMP;
            m_sum+=(ii<0?-ii:ii);
        }

        // Same steps for the rest of the block. The window's leading edge reads
        // pSWave[i+SIL_AVERAGE], so the last 90 samples wait for the next call.
        for(int i=0; i<iLength-SIL_AVERAGE; i++) {

            if (m_IsExistSignal) {
                //FFT calculation Detection
                m_szFFTData[m_posFFTData]=pSWave[i];

                if (m_posFFTData == FFT_N-1) {
                    //FFT 
                    ExecuteFFT();
                    //Detection 
                    SymbolicRefine(DetectDtmf(), m_Offset+i);
                    m_posFFTData=0;
                }else{
                    m_posFFTData++;
                }

                //End of signal detection 
                if (m_sum < tst) {
                    //Refill last block 
                    if (m_posFFTData != 0) {
                        for (;m_posFFTData<FFT_N; ++m_posFFTData) {
                            m_szFFTData[m_posFFTData]=HALF_AMP; //Initialize the skipped part
                        }
                        //FFT 
                        ExecuteFFT();
                        //Detection 
                        SymbolicRefine(DetectDtmf(), m_Offset+i);
                        FlushSymbol();
                        m_posFFTData=0;
                    }
                    iBefore=-1;
                    m_IsExistSignal=false;
                }
            }else{
                //Signal detection
                if (m_sum >= tst) {
                    m_IsExistSignal=true;
                }
            }


            ii=pSWave[i]-HALF_AMP;
            m_sum-=(ii<0?-ii:ii);
            ii=pSWave[i+SIL_AVERAGE]-HALF_AMP;
            m_sum+=(ii<0?-ii:ii);
        }

        // These samples are already in m_sum but have not yet entered the FFT.
        for(int i=0; i<SIL_AVERAGE; i++) {
            m_szPrevBuff[i]=pSWave[i+iLength-SIL_AVERAGE];
        }
        // Stream position of the next block's first sample, used for echo spacing in
        // SymbolicRefine.
        m_Offset+=iLength;
    }

    /**
    * FFT calculation and execuation
    */
    private void ExecuteFFT() {
        //Windowing
        for (int i=0; i<FFT_N; i++)
            m_szFFTData[i]*=m_szWindow[i];
        //FFT 
        Ff4g.rdft(FFT_N,1,m_szFFTData,m_szBitRev,m_szSinTbl);
        // Turns each (re, im) pair into its power and packs bins 0..127 into the first half; p[i]
        // never overtakes the read index j = 2i. Relies on Java's left-to-right evaluation:
        // p[j]*p[j++] squares p[j] and advances j once.
        int j=0;
        double[] p=m_szFFTData; //Table pointer
        for (int i=0; i<FFT_N2; ++i){//Squared result
            p[i]=p[j]*p[j++]+p[j]*p[j++];
        }
    }

    /**
     * Up to eight strongest spectral peaks of the current frame, sorted by descending power and
     * reused across calls.
     */
    int szIndx[] = new int[NUM_PEAK];
    double szMaxVal[] = new double[NUM_PEAK];

    /**
    * DTMF信号を検知する 
    * @return DTMF符号値（失敗・該当符号なし = -1） 
    */
    private int DetectDtmf() {

        double amp1, amp2, amp, tmp, sum1, sum2, total, noise, around, cnr, str;
        int indx1, indx2, l1, h1, i, j, dist1, dist2, symbol, same, score;
        int okSnr, okSigInt, okSignal, okTotal, okFs, okCnr, okCnoise;

        //前のスペクトルとの比較
        double per=0.0;
        // Mean absolute change of power at the eight tone bins since the previous frame. A jump
        // above m_DiffThreshold is taken as a tone boundary, and pending symbols are flushed.
        for(i=0; i<NUM_PEAK; i++) {
            amp2=m_szFFTData[m_szK[i]];
            tmp=amp2-m_szPrevSpectrum[i];
            m_szPrevSpectrum[i]=amp2;

            if(tmp<0)
                tmp=-tmp;
            per+=tmp;
        }
        per/=NUM_PEAK;
        if(per>m_DiffThreshold)     //高速大音量変化がでている
            FlushSymbol();

        //ピークの大きい順に最大8点を残す
        tmp=0.0;
        for(i=0;i<NUM_PEAK;i++) {
            szMaxVal[i]=0;
            szIndx[i]  =0;
        }
        // Peak search starts at bin 3. tmp holds the current eighth-largest value, so only bins
        // that could enter the list start a scan.
        for(i=3;i<FFT_N2;i++) {
            amp=m_szFFTData[i];
            if(amp>tmp) {
                indx2=0;
                amp2 =0.0;
                // Takes the largest of the next three bins and keeps scanning while that maximum
                // is within two bins of the scan point. The search then resumes three bins past
                // the peak, so listed peaks are at least three bins apart.
                for(j=0;j<3;j++,i++)
                    if(amp2<m_szFFTData[i]) {
                        amp2=m_szFFTData[i];
                        indx2=i;
                    }
                for(;indx2+2>=i;i++)
                    if(amp2<m_szFFTData[i]) {
                        amp2=m_szFFTData[i];
                        indx2=i;
                    }
                i=indx2+2;

                //ピークのランク計算
                for(j=0;j<NUM_PEAK;j++)
                    if(szMaxVal[j]<amp2)
                        break;
                // Insertion into the sorted list; the smallest entry falls off the end.
                for (int k=NUM_PEAK-2;k>=j;k--) {
                    szMaxVal[k+1]=szMaxVal[k];
                    szIndx[k+1]  =szIndx[k];
                }
                szMaxVal[j]=amp2;
                szIndx[j]  =indx2;
                tmp = szMaxVal[7];
            }
        }

        //上位2点の高い方と低い方
        indx1 =(szIndx[0]>szIndx[1]?szIndx[0]:szIndx[1]);
        // indx1 is the higher-frequency of the two strongest peaks, indx2 the lower.
        indx2 =(szIndx[0]>szIndx[1]?szIndx[1]:szIndx[0]);

        //低周波数エントリー 
        h1  = 0;
        l1  = 0;
        // 1000 exceeds any possible bin distance.
        dist1 =1000;
        for (i=0;i<NUM_PEAK/2;i++) {
            dist2=indx2-m_szK[i];
            if(dist2<0) dist2=-dist2;
            if(dist2<dist1) {
                dist1=dist2;
                l1 =i;
            }
        }
        // The lower peak must lie within m_FreqErr bins (31.25 Hz each) of a low-group tone;
        // otherwise there is no symbol and the candidate is forgotten.
        if(dist1>m_FreqErr) {
            iBefore=-1;
            return SYM_INVALID;
        }

        //高周波数エントリー 
        dist1=1000;
        for (i=NUM_PEAK/2;i<NUM_PEAK;i++) {
            dist2=indx1-m_szK[i];
            if(dist2<0) dist2=-dist2;
            if(dist2<dist1) {
                dist1=dist2;
                h1  =i;
            }
        }
        if(dist1>m_FreqErr) {
            iBefore=-1;
            return SYM_INVALID;
        }

        // Energy of each tone's whole hill against everything else from bin MIN_FREQ up. EPTHIRON
        // keeps the ratios finite when the remainder is zero.
        amp1=GetEnergy(indx1);
        amp2=GetEnergy(indx2);
        total=0.0;
        for(i=MIN_FREQ;i<FFT_N2;i++) {
            total +=m_szFFTData[i];
        }
        amp=amp1+amp2;
        sum1=amp1/(total-amp+EPTHIRON);
        sum2=amp2/(total-amp+EPTHIRON);

        okSnr=1;
        if(sum1<m_SNR || sum2<m_SNR)
            okSnr=0;
        okSigInt=1;
        if(amp1<m_SigInt || amp2<m_SigInt)
            okSigInt=0;
        okSignal=1;
        if(amp>m_Signal)
            okSignal=0;
        okTotal=1;
        // The total-energy requirement drops by 100000 per unit of combined SNR.
        if(total<m_Total-(sum1+sum2)*100000.0)
            okTotal=0;

        // Ratio of the two strongest peaks; tones of very unequal level fail here.
        tmp=szMaxVal[0]/(szMaxVal[1]+EPTHIRON); //最大周波数とその次に大きい周波数の比較用として使用
        okFs=1;
        if(tmp>m_RelFS)
            okFs=0;

        //上位2点以外のピーク周辺の雑音
        noise=total-amp;
        // Power within m_FWidth bins either side of peaks 3 to 8, taken as a measure of competing
        // tones.
        around=0.0;
        for (i=2;i<NUM_PEAK;i++) {
            j=szIndx[i];
            for (int k=j-m_FWidth;k<=j+m_FWidth;k++) {
                around +=m_szFFTData[k];
            }
        }
        cnr=around/(noise-around+EPTHIRON);
        okCnr=1;
        if(cnr>m_CNR)
            okCnr=0;

        //許容雑音値のチェック 
        okCnoise=1;
        if(around>m_CNOISE)
            okCnoise=0;

        str=szMaxVal[1]/(szMaxVal[2]+EPTHIRON); //2番目に大きい周波数とその次に大きい周波数の比較用として使用
        // Row comes from the low tone and column from the high tone, giving 0 to 15; for example,
        // 770 Hz with 1336 Hz gives 1*4+1 = 5.
        symbol=h1-4+l1*4;
        same=(iBefore==symbol)?1:0;   //前回と同じ状態か

        // okFs is counted twice, so the checks alone reach at most 8 and all must pass. A repeat
        // of an already reported symbol earns 2 extra points, letting a held tone fail up to two
        // points without resetting the run.
        score=okSnr+okFs+okCnr+okFs+okSigInt+okTotal+okSignal+okCnoise+(same!=0 && bHit?2:0);
        if(score>=8) {
            // Later frames of the same candidate confirm it only if the summed peak-2/peak-3
            // ratios, the noise of both frames and the summed SNRs all pass. Each return stores
            // this frame's values for the next comparison.
            if(same!=0) {               //前回と同じ状態か
                if(bHit) {
                    return SYM_INVALID;
                }
                if(str2+str<m_STR) {
                    str2=str;
                    cnoise2=around;
                    m_snr0_2=sum1;
                    m_snr1_2=sum2;
                    return SYM_INVALID;
                }
                str2=str;
                if(around>m_CNOISE_2 && cnoise2>m_CNOISE_2){//  雑音多すぎ
                    cnoise2=around;
                    m_snr0_2=sum1;
                    m_snr1_2=sum2;
                    return SYM_INVALID;
                }
                cnoise2=around;
                if(m_snr0_2+sum1 < m_SNR_2 || m_snr1_2+sum2 < m_SNR_2){
                    m_snr0_2=sum1;
                    m_snr1_2=sum2;
                    return SYM_INVALID;
                }
                m_snr0_2=sum1;
                m_snr1_2=sum2;
                bHit=true;
                return symbol;
            }
            // First frame of a new candidate. It is reported at once only with strict SNR and
            // either a low cnr or a cnr well below both SNRs; otherwise it waits for the next
            // frame.
            iBefore=symbol;
            bHit=false;
            str2=str;
            cnoise2=around;
            m_snr0_2=sum1;
            m_snr1_2=sum2;

            if(sum1>=m_SNR1 && sum2>=m_SNR1 && (cnr<=m_CNR1 || cnr*3.0<sum1 && cnr*3.0<sum2)){
                bHit=true;
                return symbol;
            }
            return SYM_INVALID;
        }
        // Any failed frame ends the run, so the same digit can be reported again afterwards.
        iBefore=-1;
        bHit=false;
        str2=0;
        cnoise2=m_CNOISE+1.0;   //ストップ値
        m_snr0_2=0.0;
        m_snr1_2=0.0;
        return SYM_INVALID;
    }

    /**
    * 同一符号がエコー長より短い間隔で続いた場合は捨てる 
    * @param iSymbol 今回の認識符号 
    * @param iOffset  試料何サンプル目から現認識される波形であるか 
    */
    private void SymbolicRefine(int iSymbol, int iOffset) {
        //same symbol within the echo length is not accepted
        if( iSymbol==SYM_INVALID || iSymbol!=m_LastSymbol || ((iOffset - m_LastOffset)>=m_EchoLength)){
            // Accepted unless it repeats the last recorded symbol less than m_EchoLength samples
            // later (320 samples at 40 ms). m_LastSymbol changes only when m_Detected is empty, so
            // spacing is measured from the first symbol since the last flush.
            if(iSymbol==SYM_INVALID){
                m_BlkCount++;
            }else{
                if(m_Detected.isEmpty()) {
                    m_LastSymbol=iSymbol;
                    m_LastOffset=iOffset;
                }
                m_Detected.addInt(iSymbol);
            }
        }
    }

    /**
    * ピークを含む山のエネルギーを求める
    * @param indx0 ピークの周波数帯インデックス
    */
    private double GetEnergy(int indx0) {
        // Sums the power of the hill containing indx0. It first climbs to the top, then adds bins
        // on both falling flanks, staying within MIN_FREQ and FFT_N2.
        int indx1;

        if(m_szFFTData[indx0]>m_szFFTData[indx0+1]) {
            indx1=indx0;
            while(indx1-1 >= MIN_FREQ && m_szFFTData[indx1-1]>m_szFFTData[indx1])
                indx1--;
        }else{
            indx1=indx0;
            while(indx1 < FFT_N2 && m_szFFTData[indx1-1]<m_szFFTData[indx1])
                indx1++;
        }

        double retVal=0.0;
        //高周波方向
        indx0=indx1;
        while(indx0+1 <FFT_N2 && m_szFFTData[indx0]>m_szFFTData[indx0+1]) {
            retVal+=m_szFFTData[indx0];
            indx0++;
        }

        //低周波方向
        indx0=indx1-1;
        while(indx0-1 >= MIN_FREQ && m_szFFTData[indx0]>m_szFFTData[indx0-1]) {
            retVal+=m_szFFTData[indx0];
            indx0--;
        }

        return retVal;
    }

    /**
    * 検出済みの符号を出力キューへ移す 
    */
    private void FlushSymbol() {
        // Moves pending symbols to the output queue in detection order, then clears the pending
        // list and the invalid-frame count.
        int Size=m_Detected.size();

        if(Size>0) {
            for(int i=0;i<Size;i++) {
                int j=m_Detected.getInt(i);
                //符号認識バッファに記憶された番号群からノイズを除く
                if(j!=SYM_INVALID) {
                    m_QueueBuff.addInt(j);
                }
            }
        }

        m_BlkCount = 0;
        m_Detected.clear();
    }    
}
