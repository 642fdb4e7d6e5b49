/*
 * Builds a Retrofit service for an interface type, with Gson conversion and RxJava 2 adapters, and
 * counts requests in flight to publish a loading flag. A wrapping call adapter raises a shared
 * counter and emits true each time a service method is invoked. An OkHttp interceptor lowers the
 * counter once that exchange ends and emits whether any requests remain. The service is built
 * lazily on first access, so an overridden baseUri must be ready by then.
 */
package brametra.com.idcontrol.common

import brametra.com.idcontrol.BuildConfig
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.lang.reflect.Type
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Runs the subscription on the IO scheduler and delivers results on the Android main thread, so
 * subscribers may touch views.
 */
fun <T> Observable<T>.addThreads(): Observable<T> {
    return this
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
}

open class BaseRetrofit<I>(private val serviceClass: Class<I>) {

    /**
     * Counts requests that have been adapted but whose HTTP exchange has not yet ended; the
     * adapter raises it and the interceptor lowers it.
     */
    private val requests = AtomicInteger(0)
    /**
     * Serialized because the caller's thread and OkHttp's threads may call onNext at the same
     * time.
     */
    private val loadingSubject = PublishSubject.create<Boolean>().toSerialized()

    /**
     * On the main thread: true when a request starts, false when its HTTP exchange ends, so it
     * arrives before the request's result.
     */
    val loading: Observable<Boolean> = loadingSubject.observeOn(AndroidSchedulers.mainThread())

    /**
     * Reads the counter directly instead of waiting for a main-thread emission.
     */
    fun isLoading(): Boolean = requests.get() > 0

    /**
     * The setting idcontrol.api points the app at another server.
     */
    open fun baseUri(): String = System.getProperty("idcontrol.api") ?: BuildConfig.api

    val service: I by lazy {
        val client = OkHttpClient.Builder().addInterceptor { chain ->
            try {
                chain.proceed(chain.request())
            } finally {
                // The finally block runs on success and on exception, so each counted exchange is
                // decremented once; with two in flight, the first to end leaves 1 and emits true.
                loadingSubject.onNext(requests.decrementAndGet() > 0)
            }
        }.build()

        // A request counts as started when its call is made, on the caller's thread.
        val rxFactory = RxJava2CallAdapterFactory.create()
        val countingFactory = object : CallAdapter.Factory() {
            override fun get(type: Type, annotations: Array<Annotation>, retrofit: Retrofit): CallAdapter<*, *>? {
                @Suppress("UNCHECKED_CAST")
                val adapter = rxFactory.get(type, annotations, retrofit) as? CallAdapter<Any, Any> ?: return null
                // Delegation keeps the RxJava adapter's responseType and changes only adapt.
                return object : CallAdapter<Any, Any> by adapter {
                    override fun adapt(call: Call<Any>): Any {
                        requests.incrementAndGet()
                        loadingSubject.onNext(true)
                        return adapter.adapt(call)
                    }
                }
            }
        }

        Retrofit.Builder()
            .baseUrl(baseUri())
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(countingFactory)
            .build()
            .create(serviceClass)
    }
}
