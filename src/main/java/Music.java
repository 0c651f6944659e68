/*
 * Plays short tone clips through a lazily built singleton. The constructor turns five static
 * tone-format byte arrays into Sound objects, and play(i) stops any running clip before starting
 * clip i, but only while Main.soundon is set. clean() stops and releases every clip and drops the
 * singleton. Indices follow constructor order: 0 guoguan, 1 kaishi, 2 menu, 3 xiaoqu, 4 xiuluo.
 */
import com.nokia.mid.sound.Sound;

public class Music{

static byte[] guoguan_data = new byte[]{
	2,74,58,64,4,0,25,32,-126,-48,45,2,-48,52,-62,-48,53,2,-48,53,4,-111,0,0
};
static byte[] kaishi_data = new byte[]{
	2,74,58,64,4,0,13,32,-126,-16,49,3,112,56,0,0
};
static byte[] menu_data = new byte[]{
	2,74,58,64,4,0,85,34,-126,-52,33,66,104,33,2,20,43,18,16,33,66,-87,33,2,20,38,-46,-84,32,-126,20,53,18,12,33,68,-111,-119,4,16,-127,10,32,-44,14,64,-124,18,69,4,24,-125,-111,32,-61,-111,57,3,76,32,-61,12,32,-61,69,0
};

static byte[] xiaoqu_data = new byte[]{2,74,58,64,4,0,13,28,-126,-75,35,2,20,42,64,0};

static byte[] xiuluo_data = new byte[]{2,74,58,64,4,0,7,28,-126,-52,0};


	private static Music music = null;
	public static void clean(){
		if( music != null ) {
			if( music.currentSound != null && music.currentSound.getState() == Sound.SOUND_PLAYING ) music.currentSound.stop();
			music.currentSound = null;
			for( int i = 0 ; i < ALL ; i++ ) if( music.sounds[i] != null ) music.sounds[i].release();
		}
		// After this, getMusic() builds a new instance from the tune data, which stays.
		music = null ;
}
	public static Music getMusic(){
		if( music == null ) music = new Music();
		return music ;
	}
	
	/**
	 * Must equal the number of slots the constructor fills, since clean loops up to it and play
	 * rejects indices at or above it.
	 */
	private static final int ALL = 5 ;

	private Sound[] sounds ;
	private Sound currentSound = null ;
	


	
	private Music() {
		System.out.println("m1");
		sounds = new Sound[ALL];
		// If one clip fails, the clips after it stay null. Playing such an index throws inside
		// play's try, and play only prints the trace.
		try {
			sounds[0] = new Sound( guoguan_data,Sound.FORMAT_TONE);
			sounds[0].init( guoguan_data,Sound.FORMAT_TONE);

			sounds[1] = new Sound( kaishi_data,Sound.FORMAT_TONE);
			sounds[1].init( kaishi_data,Sound.FORMAT_TONE);

			
			sounds[2] = new Sound( menu_data,Sound.FORMAT_TONE);
			sounds[2].init( menu_data,Sound.FORMAT_TONE);

			sounds[3] = new Sound( xiaoqu_data,Sound.FORMAT_TONE);
			sounds[3].init( xiaoqu_data,Sound.FORMAT_TONE);
			
			sounds[4] = new Sound( xiuluo_data,Sound.FORMAT_TONE);
			sounds[4].init( xiuluo_data,Sound.FORMAT_TONE);

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		System.out.println("m2");
		
		}

	public synchronized void play(int i ){
		try{
			if( !Main.soundon ) return;
			// A negative index is not rejected here; the array access throws and the catch prints
			// it.
			if( i >= ALL ) return ;
			if( currentSound != null && currentSound.getState() == Sound.SOUND_PLAYING ) currentSound.stop();
			currentSound = sounds[i] ;
			sounds[i].play( 1);
		
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	

	
	public void stop(){
		if(currentSound != null && currentSound.getState() == Sound.SOUND_PLAYING ) currentSound.stop();
	}
}
